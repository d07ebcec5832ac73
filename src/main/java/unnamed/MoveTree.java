/*
 * Extends BoardUpdater to react to game-tree navigation events. A type-14 property disposes any
 * open dialog and may play a stone or pass sound; type-24 properties write text lines to the view,
 * numbered by move unless scoring or finished; type-34 properties go to the board controller.
 */
package unnamed;

import java.applet.Applet;
import java.applet.AudioClip;

public final class MoveTree extends BoardUpdater {

    /**
     * Static, so the clips are loaded at most once and shared by every MoveTree instance.
     */
    private static boolean soundsLoaded = false;
    private static AudioClip stoneSound = null, passSound = null;
    public boolean alwaysPlay;
    public boolean soundOn = false;
    public WordWrapWriter view;
    public Game game;
    public AppFrame dialog;

    public MoveTree(BoardPanel view, GameTree gt) {
        super(view, gt, true);
    }

    public final void onNavigate(CacheKey key) {
        Object[] args;
        NodeProperty prop;
        BoardController bc;
        switch(key.index) {
          case 0:
            prop = (NodeProperty)key.extra;
            if(prop.type == 14) {
                AudioClip clip;
                if(dialog != null) dialog.dispose();
                dialog = null;
                // Sound plays only when this tree has sound on, the global sound switch and one
                // settings flag are set, and either alwaysPlay or a second settings flag holds.
                if(
                   soundOn && Messages.isSoundEnabled() &&
                   Settings.getBoolean("bPL-wjB5", true) &&
                   (alwaysPlay || Settings.getBoolean("$gr^6i1Q", false))
                ) {
                    loadSounds();
                    // A move at BoardPoint.INVALID gets the pass clip and any other point the
                    // stone clip; a clip that did not load is skipped.
                    clip = prop.getPoint().equals(BoardPoint.INVALID) ?
                        passSound : stoneSound;
                    if(clip != null) clip.play();
                }
            } else if(prop.type == 24) {
                // Lines are dropped while there is no controller; game must be set once one
                // exists.
                if((bc = getBoard()) != null)
                view.writeLine(
                    prop.getText(),
                    bc.isScoreMode() || game.hasResult() ? -1 :
                        ((GameNode)key.owner).moveNumber
                );
            }
            break;
          case 2:
            // Here extra carries the property and, at index 1, the text written instead of the
            // property's own text.
            args = (Object[])key.extra;
            prop = (NodeProperty)args[0];
            if(prop.type == 24) {
                if((bc = getBoard()) != null)
                view.writeLine(
                    (String)args[1],
                    bc.isScoreMode() || game.hasResult() ? -1 :
                        ((GameNode)key.owner).moveNumber
                );
            }
            break;
          default:
            break;
        }
        // Every event, handled above or not, is then passed on to the superclass.
        super.onNavigate(key);
    }

    public final void applyNode(BoardPanel view, NodeProperty prop) {
        if(prop.type == 34) {
            BoardController bc;
            if((bc = getBoard()) != null)
            bc.applyProperty(prop.getValues(), prop.getFlags());
        } else super.applyNode(view, prop);
    }

    private void loadSounds() {
        if(!soundsLoaded) {
            // The flag is set before loading, so a failed load is not retried.
            soundsLoaded = true;
            stoneSound = Applet.newAudioClip(getClass().getClassLoader().
            getResource("org/igoweb/igoweb/client/swing/sounds/stone.au"));
            passSound = Applet.newAudioClip(getClass().getClassLoader().
            getResource("org/igoweb/igoweb/client/swing/sounds/pass.au"));
        }
    }

}
