package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

//**********************************************
public final class GameRoom extends KeyedEntity implements Comparable
//**********************************************
{
  public String name;
  public HashSet members = null;
  public HashSet occupants = null;
    
  private int baseCount = 0;
  private int baseSize = 0;

  private int type;
  private int flags;
  private boolean joined = false;
  private String owner, topic;
  public HashSet watchers;

  private static final Object registryKey = new Object();

  private static short nextRequestId = 0;

  //--------------------------------------------------
  public GameRoom(ServerConnection host, String name, int type, 
		  short id, int flags, short memberCount, short gameCount)
  //--------------------------------------------------
  {
    super(host, 3, id, false);
    this.name = name;
    if (type >= 7)
      type = 0;
    this.type = type;
    this.baseCount = memberCount;
    this.baseSize = gameCount;
    this.flags = flags;
    if ((flags & 4) != 0)
      sendSubscribe();
    GameRoom existing = (GameRoom)KeyedEntity.find(host, key, id);
    if (existing == null)
    {
      register();
      this.getRegistrySet().add(this);
    }
    else
    {
      existing.copyFrom(this);
      this.getRegistrySet().add(existing);
    }
  }
  
  //-------------------------------------------------------------
  public final int getMemberCount()
  //-------------------------------------------------------------
  {
    if (occupants == null)
      return baseCount;
    return occupants.size();
  }
	
  //-------------------------------------------------------------
  public final int getItemCount()
  //-------------------------------------------------------------
  {
    if (members == null)
      return baseSize;
    return members.size();
  }

  //-------------------------------------------------------------
  public final int compareTo(Object object)
  //-------------------------------------------------------------
  {
    GameRoom other = (GameRoom)object;
    return name.compareToIgnoreCase(other.name);
  }

  //-------------------------------------------------------------
  public final boolean isOpen()
  //-------------------------------------------------------------
  {
    if ((flags & 1) != 0)
      return true;
    return false;
  }

  //-------------------------------------------------------------
  public final boolean isHidden()
  //-------------------------------------------------------------
  {
    if ((flags & 8) != 0)
      return true;
    return false;
  }

  //-------------------------------------------------------------
  public final boolean isLocked()
  //-------------------------------------------------------------
  {
    if ((flags & 16) != 0)
      return true;
    return false;
  }

  //-------------------------------------------------------------
  public final int getType()
  //-------------------------------------------------------------
  {
    if (type >= 0 && type < 7)
      return type;
    return -1;
  }

  //*******************************************************
  public final void handle(short type, LittleEndianReader data) 
  //*******************************************************
  {
    String strVal;
    switch (type)
    {
      case 17152:
	while (data.remaining() > 0)
	{
	  Player player = new Player(data);
	  if (!joined && player.equals(registry.host))
	  {
	    joined = true;
	    this.occupants = new HashSet();
	    this.members = new HashSet();
	    registry.activeKeys.add(this);
	    notifyState(8);
	  }
	  if (this.occupants != null)
	  {
	    this.occupants.add(player);
	    notifyStateWithValue(46, player);
	  }
	}
	this.getRegistrySet().add(this);
	break;
		
      case 17153:
	strVal = data.readName();
	if (!registry.channels[1].contains(Player.normalize(strVal)))
	  this.notifyStateWithValue(41, strVal + ": " + data.readRemainingString());
	break;

      case 17158:
	strVal = data.readName();
	this.notifyStateWithValue(49, strVal + ": " + data.readRemainingString());
	break;	
		
      case 17154:
	Player player = new Player(data.readName());
	if (occupants != null)
	{
	  this.occupants.remove(player);
	  this.notifyStateWithValue(47, player);
	}
	if (registry.host.equals(player))
	{
	  joined = false;
	  this.baseCount = getMemberCount();
	  this.baseSize = getItemCount();
	  registry.activeKeys.remove(this);
	  if (members != null)
	  {
	    for (Iterator items = new ArrayList(members).iterator();items.hasNext();)
	    {
	      Game item = (Game)items.next();
	      removeItem(item);
	    }
	  }
	  this.occupants = null;
	  this.members = null;
	  this.notifyState(9);
	}
	else
	{
	  this.getRegistrySet().add(this);
	}
	break;
			
      case 17155:
	this.unregister();
	this.getRegistrySet().remove(this);
	this.notifyStateWithValue(45, this);
	break;
		
      case 17177:
	this.owner = data.readName();
	this.topic = data.readRemainingString();
	if (registry.host.equals(this.owner) && isLocked())
	{
	  if (this.watchers == null)
	    this.watchers = new HashSet();
	}
	else
	{
	  this.watchers = null;
	}
	this.notifyStateWithValue(48, this.topic);
	break;
		
      case 17174:
	boolean full = data.readBoolean();
	if (full)
	  this.watchers = new HashSet();
	boolean announce = data.readBoolean();
	while (data.remaining() > 0)
	{
	  this.watchers.add(data.readName());
	}
	if (announce)
	  this.notifyStateWithValue(44, this.watchers);
	break;

      case 17156:
	if (this.members != null)
	{
	  while (data.remaining() > 0)
	  {
	    Game item = Game.getOrCreate(registry, data, slot);
	    if (this.members.add(item))
	    {
	      item.addListener(this.memberListener);
	      this.notifyStateWithValue(38, item);
	      item.adjustPause(1);
	    }
	    else
	    {
	      this.notifyStateWithValue(40, item);
	    }
	    this.notifyStateWithValue(43, item);
	  }
	}
	break;

      default:
	System.err.println("Unknown room message type 0x" + Integer.toString(type, 16));
	break;
    }
  }

  //*************************************************
  private void copyFrom(GameRoom other)
  //*************************************************
  {
    this.name = other.name;
    this.flags = other.flags;
    this.baseCount = other.baseCount;
    this.baseSize = other.baseSize;
    this.type = other.type;
    this.getRegistrySet().add(this);
    this.notifyState(42);
  }

  //******************************************************
  private Collection getRegistrySet()
  //******************************************************
  {
    return GameRoom.getRegistry(registry);
  }

  //*******************************************************
  public static final Collection getRegistry(ServerConnection host)
  //*******************************************************
  {
    Collection games = (Collection)host.pendingCallbacks.get(registryKey);
    if (games == null)
    {
      games = new HashSet();
      host.pendingCallbacks.put(registryKey, games);
    }
    return games;
  }

  //---------------------------------------
  public final void join()
  //---------------------------------------
  {
    registry.send(this.newPacket((short)17155));
  }

  //---------------------------------------
  public final void sendSubscribe()
  //---------------------------------------
  {
    Packet ret = this.newPacket((short)17152);
    registry.host.write(ret);
    registry.send(ret);
  }
	
  //---------------------------------------
  public final void sendInvite(GameRecord item, boolean isPrivate)
  //---------------------------------------
  {
    Packet ret = this.newPacket((short)17162);
    ret.write(item.gameId);
    ret.writeName(item.fileBase);
    ret.write(isPrivate ? (byte)0 : (byte)2);
    registry.send(ret);
  }	

  //---------------------------------------
  public final void sendMessage(String text)
  //---------------------------------------
  {
    Packet ret = this.newPacket((short)17153);
    ret.writeName(registry.host.name);
    ret.write(text);
    registry.send(ret);
  }

  //---------------------------------------
  public final void sendWarning(String text)
  //---------------------------------------
  {
    Packet ret = this.newPacket((short)17158);
    ret.writeName(registry.host.name);
    ret.write(text);
    registry.send(ret);
  }
    
  //---------------------------------------
  public final void sendLeave()
  //---------------------------------------
  {
    Packet ret = this.newPacket((short)17154);
    ret.writeName(registry.host.name);
    registry.send(ret);
  }

  //---------------------------------------
  public final void sendRefresh()
  //---------------------------------------
  {
    registry.send(this.newPacket((short)17163));
  }

  //---------------------------------------
  public final void createGame(GameSettings settings, String text,
				Listener p)
  //---------------------------------------
  {
    sendRequestWith(settings, text, false, p);
  }

  //---------------------------------------
  public final void joinSettings(GameSettings settings, KeyedEntity item)
  //---------------------------------------
  {
    Packet ret = this.newPacket((short)17175);
    ret.write(item.slot);
    settings.writePlayerOrder(ret, registry);
    settings.write(ret);
    registry.send(ret);
  }

  //---------------------------------------
  public final void sendRequestWith(GameSettings settings, String text,
				    boolean importRecord, Listener p)
  //---------------------------------------
  {
    Packet ret = this.newPacket((short)17157);
    ret.write(GameRoom.nextRequestId);
    settings.write(ret, importRecord);
    ret.write(text);
    registry.send(ret);
    if (p != null)
      registry.pendingCallbacks.put(new Short(GameRoom.nextRequestId), p);
    GameRoom.nextRequestId++;
  }

  //---------------------------------------
  public final void sendRequestFor(Game game, Listener p)
  //---------------------------------------
  {
    Packet ret = this.newPacket((short)17157);
    ret.write(GameRoom.nextRequestId);
    GameSettings doppelganger = new GameSettings(game.rules);
    doppelganger.gameType = 0;
    doppelganger.write(ret, false);
    ret.write("");
    registry.send(ret);
    if (p != null)
      registry.pendingCallbacks.put(new Short(GameRoom.nextRequestId), p);
    GameRoom.nextRequestId++;
  }

  //---------------------------------------
  public final void sendStatus(boolean idle, String status)
  //---------------------------------------
  {
    Packet ret = this.newPacket(idle ? (short)17169 : (short)17170);
    ret.writeName(status);
    registry.send(ret);
  }

  private final Listener memberListener = new Listener()
  {
    public final void onEvent(CacheKey message)
    {
      if (GameRoom.getItemSet(GameRoom.this) != null)
      {
	switch (message.index)
	{
          case 10:
	    GameRoom.sendToMember(GameRoom.this, 40,
		                         message.owner);
	    break;
          case 11:
            GameRoom.removeItemFrom(GameRoom.this, (Game)message.owner);
	    break;
	}
      }
    }
  };

  //------------------------------------------------
  public final String getTopic()
  //------------------------------------------------
  {
    if (this.topic == null)
    {
      registry.send(this.newPacket((short)17177));
      this.owner = "";
      this.topic = "";
    }
    return this.topic;
  }

  //------------------------------------------------
  public final boolean isSpecial()
  //------------------------------------------------
  {
    return this.type != 1;
  }

  //------------------------------------------------
  public final String getOwner()
  //------------------------------------------------
  {
    if (this.owner == null)
    {
      registry.send(this.newPacket((short)17177));
      this.owner = "";
      this.topic = "";
    }
    return this.owner;
  }

  //*******************************************************
  public static final Packet buildCreatePacket
    (String group, String subgroup, short players, int minRating,
     boolean defaultRules, boolean eventOnly, boolean noSpectate,
     String note, String password)
  //*******************************************************
  {
    Packet ret = new Packet((short)794);
    ret.writeName(note);
    ret.writeFixedString(password, 5);
    ret.write(players);
    ret.write((byte)minRating);
    ret.write(group);
    ret.write('\u0000');
    ret.write(subgroup);
    ret.write('\u0000');
    int options = 0;
    if (defaultRules)
      options = 1;
    if (eventOnly) 
      options |= 8;
    if (noSpectate) 
      options |= 16;
    ret.write((byte)options);
    return ret;
  }

  //-------------------------------------------------------
  public final boolean restrictsTypes()
  //-------------------------------------------------------
  {
    // Games of the extended types (5 and up) are not made in a locked room.
    return isLocked();
  }

  //-------------------------------------------------------
  public final boolean allowsExtendedTypes()
  //-------------------------------------------------------
  {
    return !isLocked();
  }

  //-------------------------------------------------------
  public final boolean isPlain()
  //-------------------------------------------------------
  {
    return (this.flags & 0x19) == 0;
  }

  //-------------------------------------------------------------
  private void removeItem(Game item)
  //-------------------------------------------------------------
  {
    if (members != null && members.remove(item))
    {
      notifyStateWithValue(39, item);
      item.removeListener(memberListener);
      item.adjustPause(-1);
    }
  }

  public static final HashSet getItemSet(GameRoom room)
  {
    return room.members;
  }

  public static final void removeItemFrom(GameRoom room, Game item)
  {
    room.removeItem(item);
  }

  public static final void sendToMember(GameRoom room, int key, Object value)
  {
    room.notifyStateWithValue(key, value);
  }
}
