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
  public HashSet games = null;
  public HashSet occupants = null;
    
  private int baseMemberCount = 0;
  private int baseGameCount = 0;

  private int type;
  private int flags;
  private boolean joined = false;
  private String owner, topic;
  public HashSet ownerList;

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
    this.baseMemberCount = memberCount;
    this.baseGameCount = gameCount;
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
      return baseMemberCount;
    return occupants.size();
  }
	
  //-------------------------------------------------------------
  public final int getGameCount()
  //-------------------------------------------------------------
  {
    if (games == null)
      return baseGameCount;
    return games.size();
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
    String sender;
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
	    this.games = new HashSet();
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
	sender = data.readName();
	if (!registry.channels[1].contains(Player.normalize(sender)))
	  this.notifyStateWithValue(41, sender + ": " + data.readRemainingString());
	break;

      case 17158:
	sender = data.readName();
	this.notifyStateWithValue(49, sender + ": " + data.readRemainingString());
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
	  this.baseMemberCount = getMemberCount();
	  this.baseGameCount = getGameCount();
	  registry.activeKeys.remove(this);
	  if (games != null)
	  {
	    for (Iterator i = new ArrayList(games).iterator();i.hasNext();)
	    {
	      Game game = (Game)i.next();
	      removeGame(game);
	    }
	  }
	  this.occupants = null;
	  this.games = null;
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
	  if (this.ownerList == null)
	    this.ownerList = new HashSet();
	}
	else
	{
	  this.ownerList = null;
	}
	this.notifyStateWithValue(48, this.topic);
	break;
		
      case 17174:
	boolean full = data.readBoolean();
	if (full)
	  this.ownerList = new HashSet();
	boolean announce = data.readBoolean();
	while (data.remaining() > 0)
	{
	  this.ownerList.add(data.readName());
	}
	if (announce)
	  this.notifyStateWithValue(44, this.ownerList);
	break;

      case 17156:
	if (this.games != null)
	{
	  while (data.remaining() > 0)
	  {
	    Game game = Game.getOrCreate(registry, data, slot);
	    if (this.games.add(game))
	    {
	      game.addListener(this.gameListener);
	      this.notifyStateWithValue(38, game);
	      game.adjustPause(1);
	    }
	    else
	    {
	      this.notifyStateWithValue(40, game);
	    }
	    this.notifyStateWithValue(43, game);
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
    this.baseMemberCount = other.baseMemberCount;
    this.baseGameCount = other.baseGameCount;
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
    Collection rooms = (Collection)host.pendingCallbacks.get(registryKey);
    if (rooms == null)
    {
      rooms = new HashSet();
      host.pendingCallbacks.put(registryKey, rooms);
    }
    return rooms;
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
    Packet packet = this.newPacket((short)17152);
    registry.host.write(packet);
    registry.send(packet);
  }
	
  //---------------------------------------
  public final void sendInvite(GameRecord item, boolean isPrivate)
  //---------------------------------------
  {
    Packet packet = this.newPacket((short)17162);
    packet.write(item.gameId);
    packet.writeName(item.fileBase);
    packet.write(isPrivate ? (byte)0 : (byte)2);
    registry.send(packet);
  }	

  //---------------------------------------
  public final void sendMessage(String text)
  //---------------------------------------
  {
    Packet packet = this.newPacket((short)17153);
    packet.writeName(registry.host.name);
    packet.write(text);
    registry.send(packet);
  }

  //---------------------------------------
  public final void sendWarning(String text)
  //---------------------------------------
  {
    Packet packet = this.newPacket((short)17158);
    packet.writeName(registry.host.name);
    packet.write(text);
    registry.send(packet);
  }
    
  //---------------------------------------
  public final void sendLeave()
  //---------------------------------------
  {
    Packet packet = this.newPacket((short)17154);
    packet.writeName(registry.host.name);
    registry.send(packet);
  }

  //---------------------------------------
  public final void sendRefresh()
  //---------------------------------------
  {
    registry.send(this.newPacket((short)17163));
  }

  //---------------------------------------
  public final void createGame(GameSettings settings, String gameName,
				Listener listener)
  //---------------------------------------
  {
    sendRequestWith(settings, gameName, false, listener);
  }

  //---------------------------------------
  public final void sendStartGame(GameSettings settings, KeyedEntity challenge)
  //---------------------------------------
  {
    Packet packet = this.newPacket((short)17175);
    packet.write(challenge.slot);
    settings.writePlayerOrder(packet, registry);
    settings.write(packet);
    registry.send(packet);
  }

  //---------------------------------------
  public final void sendRequestWith(GameSettings settings, String gameName,
				    boolean importRecord, Listener listener)
  //---------------------------------------
  {
    Packet packet = this.newPacket((short)17157);
    packet.write(GameRoom.nextRequestId);
    settings.write(packet, importRecord);
    packet.write(gameName);
    registry.send(packet);
    if (listener != null)
      registry.pendingCallbacks.put(new Short(GameRoom.nextRequestId), listener);
    GameRoom.nextRequestId++;
  }

  //---------------------------------------
  public final void sendRequestFor(Game game, Listener listener)
  //---------------------------------------
  {
    Packet packet = this.newPacket((short)17157);
    packet.write(GameRoom.nextRequestId);
    GameSettings doppelganger = new GameSettings(game.rules);
    doppelganger.gameType = 0;
    doppelganger.write(packet, false);
    packet.write("");
    registry.send(packet);
    if (listener != null)
      registry.pendingCallbacks.put(new Short(GameRoom.nextRequestId), listener);
    GameRoom.nextRequestId++;
  }

  //---------------------------------------
  public final void sendOwnerListChange(boolean add, String name)
  //---------------------------------------
  {
    Packet packet = this.newPacket(add ? (short)17169 : (short)17170);
    packet.writeName(name);
    registry.send(packet);
  }

  private final Listener gameListener = new Listener()
  {
    public final void onEvent(CacheKey message)
    {
      if (GameRoom.getGames(GameRoom.this) != null)
      {
	switch (message.index)
	{
          case 10:
	    GameRoom.notifyRoom(GameRoom.this, 40,
		                         message.owner);
	    break;
          case 11:
            GameRoom.removeGameFrom(GameRoom.this, (Game)message.owner);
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
    (String name, String topic, short id, int type,
     boolean open, boolean hidden, boolean locked,
     String owner, String password)
  //*******************************************************
  {
    Packet packet = new Packet((short)794);
    packet.writeName(owner);
    packet.writeFixedString(password, 5);
    packet.write(id);
    packet.write((byte)type);
    packet.write(name);
    packet.write('\u0000');
    packet.write(topic);
    packet.write('\u0000');
    int flags = 0;
    if (open)
      flags = 1;
    if (hidden) 
      flags |= 8;
    if (locked) 
      flags |= 16;
    packet.write((byte)flags);
    return packet;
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
  private void removeGame(Game game)
  //-------------------------------------------------------------
  {
    if (games != null && games.remove(game))
    {
      notifyStateWithValue(39, game);
      game.removeListener(gameListener);
      game.adjustPause(-1);
    }
  }

  public static final HashSet getGames(GameRoom room)
  {
    return room.games;
  }

  public static final void removeGameFrom(GameRoom room, Game game)
  {
    room.removeGame(game);
  }

  public static final void notifyRoom(GameRoom room, int key, Object value)
  {
    room.notifyStateWithValue(key, value);
  }
}
