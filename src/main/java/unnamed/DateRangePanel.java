/*
 * Shows a frame with year and month combo boxes above a list of the session's recentGames entries
 * for the chosen month. Changing either box runs updateRange, which turns the choice into a
 * millisecond span, asks the session for that span and reloads the list from the map. A
 * RefreshListener on the session reloads the list again on certain session events until dispose
 * detaches it. The renderer and listeners reach the panel's session and refresh step through the
 * static accessors at the end.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComboBox;

/**
 * Lists the recentGames map entries whose timestamp keys fall in the chosen year and month.
 */
public final class DateRangePanel extends FramePanel {
    /**
     * Sorts list entries by their Long time keys, so the list runs oldest first.
     */
    private static final Comparator keyOrder = new KeyComparator();
    private final ClientSession model;
    private JComboBox yearBox = new JComboBox();
    private JComboBox monthBox = new JComboBox();
    private ListModel2 entries = new ListModel2(keyOrder);
    private ListPane table;
    /**
     * Both maps turn a combo box's display string back into its Calendar number.
     */
    private HashMap yearValues = new HashMap();
    private HashMap monthValues = new HashMap();
    /**
     * Set by updateRange before refreshEntries reads them; startTime is inclusive and endTime
     * exclusive.
     */
    private long startTime;
    private long endTime;
    private Listener listener = new RefreshListener(this);

    public DateRangePanel(ClientSession model, AppFrame p) {
        super(Messages.getString(649), p);
        this.table = new ListPane(new EntryRenderer(this), 4, this.entries);
        this.model = model;
        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        // The year of this fixed timestamp is the first year offered; one item per year is added
        // through the current year, so a year's index is year minus yearMin, e.g. 2 for 2012 if
        // the first were 2010.
        c.setTime(new Date(1101067253126L));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        int yearMin = c.get(Calendar.YEAR);
        int year;
        String yearStr;
        for(year = yearMin; year <= currentYear; ++year) {
            c.set(Calendar.YEAR, year);
            yearStr = sdf.format(c.getTime());
            this.yearBox.addItem(yearStr);
            this.yearValues.put(yearStr, new Integer(year));
        }

        sdf.applyPattern("MMMMM");
        int month = c.getMinimum(Calendar.MONTH);

        String monthName;
        for(; month <= c.getMaximum(Calendar.MONTH); ++month) {
            c.set(Calendar.MONTH, month);
            monthName = sdf.format(c.getTime());
            this.monthBox.addItem(monthName);
            this.monthValues.put(monthName, new Integer(month));
        }

        // TreeMap.lastKey is the largest key, so the boxes start on the newest entry's year and
        // month.
        if (!model.recentGames.isEmpty()) {
            c.setTime(new Date(((Long)model.recentGames.lastKey()).longValue()));
            this.yearBox.setSelectedIndex(c.get(Calendar.YEAR) - yearMin);
            this.monthBox.setSelectedIndex(c.get(Calendar.MONTH) - c.getMinimum(Calendar.MONTH));
        }

        this.content.add("xSpan=2,yGrow=f", new WrappedTextArea(Messages.getString(423), 15));
        this.content.add("x=0,xSpan=1,xGrow=t", this.yearBox);
        this.content.add(this.monthBox);
        model.addListener(this.listener);
        this.content.add("x=0,xSpan=2,yGrow=t", this.table);
        // The listeners are attached only after the selections above, so those fire no update;
        // updateRange then runs once by hand.
        DateChangeListener dateChangeListener = new DateChangeListener(this);
        this.yearBox.addActionListener(dateChangeListener);
        this.monthBox.addActionListener(dateChangeListener);
        this.updateRange();
        this.table.addListener(new SelectionListener(this, model));
        this.addButton(Messages.getString(12), new CloseListener(this));
        this.packRelativeTo(p);
        this.setVisible(true);
    }

    /**
     * Diffs the list against the map: toRemove starts as every shown entry, each entry still in
     * range is struck from it or else added, and whatever is left has dropped out of range.
     * Sorting happens only when something changed.
     */
    private void refreshEntries() {
        TreeMap map = this.model.recentGames;
        ArrayList toRemove = new ArrayList();
        for (Iterator i = this.entries.iterator(); i.hasNext(); ) toRemove.add(i.next());
        boolean isDirty = false;
        // subMap needs Long bounds to compare with the map's keys and excludes endTime.
        Iterator it = map.subMap(new Long(this.startTime), new Long(this.endTime)).entrySet().iterator();

        while(it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            if (!toRemove.remove(entry)) {
                isDirty = true;
                this.entries.add(entry);
            }
        }

        if (isDirty || !toRemove.isEmpty()) {
            this.entries.removeAll(toRemove);
            this.entries.sort();
        }

    }

    public final void updateRange() {
        int year = ((Integer)this.yearValues.get(this.yearBox.getSelectedItem())).intValue();
        int month = ((Integer)this.monthValues.get(this.monthBox.getSelectedItem())).intValue();
        Calendar c = Calendar.getInstance();
        // Calendar.set leaves the current time of day, so the next lines zero it to get midnight
        // on day 1.
        c.set(year, month, c.getMinimum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.getMinimum(Calendar.MINUTE));
        c.set(Calendar.SECOND, c.getMinimum(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, c.getMinimum(Calendar.MILLISECOND));
        this.startTime = c.getTime().getTime();
        // Adding one month yields the next month's start, rolling December of one year into
        // January of the next.
        c.add(Calendar.MONTH, 1);
        this.endTime = c.getTime().getTime();
        this.model.requestRecentGames(this.startTime, this.endTime);
        // Shows what the map already holds at once; later changes come through the session
        // listener.
        this.refreshEntries();
    }

    public final void dispose() {
        this.model.removeListener(this.listener);
        super.dispose();
    }

    public final String getBoundsKey() {
        return "i\"9}02NQ";
    }

    public static final void refreshFromModel(DateRangePanel panel) {
        panel.refreshEntries();
    }

    public static final ClientSession getModel(DateRangePanel panel) {
        return panel.model;
    }
}
