/*
 * Window that shows server statistics delivered by the session's stats collector. The constructor
 * lays out a summary, a totals panel and a seven-row, three-column table, subscribes a listener to
 * the collector and starts a one-second Swing timer. Each stats event is forwarded to updateStats,
 * which fills the labels and, on the first event, packs and shows the window beside its owner.
 * Timer ticks advance the uptime display and about once a minute call the collector's start method
 * again; dispose stops the timer and unsubscribes the listener.
 */
package unnamed;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.MatteBorder;

public final class ServerStatsWindow extends AppFrame implements ActionListener
{
    private final JLabel infoLabel;
    /**
     * Non-null only until the first stats update, which uses it to place and show the window and
     * then clears it.
     */
    private AppFrame owner;
    private final JLabel startTimeLabel;
    private final JLabel uptimeLabel;
    private final JLabel roundTripLabel;
    /**
     * Seven rows of three cells, filled row by row; the index is the row times three plus the
     * column.
     */
    private final JLabel[] statLabels;
    private final JLabel statJLabel;
    private final JLabel statLLabel;
    private final JLabel statKLabel;
    private final JLabel statMLabel;
    private final JLabel statOLabel;
    private final JLabel statNLabel;
    /**
     * Server start in milliseconds; zero means no stats have arrived yet, which gates the uptime
     * display and the one-time start label.
     */
    private long startTime;
    private final JButton closeButton;
    private final JButton helpButton;
    private static final NumberFormat numberFormat;
    private final Timer refreshTimer;
    /**
     * Counts timer ticks since the collector was last restarted.
     */
    private int secondCounter;
    private StatsCollector statsCollector;
    private Listener statsListener;
    
    public ServerStatsWindow(final ClientSession clientSession, final AppFrame owner) {
        super(Messages.getString(503), owner);
        this.statLabels = new JLabel[21];
        this.startTime = 0L;
        this.secondCounter = 0;
        // The event's extra payload must be a HashMap of stats keys; it is cast without a check.
        this.statsListener = new Listener() {
            public final void onEvent(final CacheKey cacheKey) {
                forwardStats(ServerStatsWindow.this, (HashMap)cacheKey.extra);
            }
        };
        this.owner = owner;
        ComponentFactory.installOn(clientSession, this);
        this.getContentPane().setLayout(new CellGridLayout());
        final JPanel summaryPanel = AppFrame.createPanel(new CellGridLayout());
        this.getContentPane().add("xGrow=t,xSpan=2", summaryPanel);
        summaryPanel.add("xGrow=t", this.labeledPanel(504, this.infoLabel = new JLabel("", SwingConstants.RIGHT)));
        summaryPanel.add("x=0", this.labeledPanel(533, this.startTimeLabel = new JLabel("", SwingConstants.RIGHT)));
        summaryPanel.add("x=0", this.labeledPanel(531, this.uptimeLabel = new JLabel("", SwingConstants.RIGHT)));
        final JPanel totalsPanel = AppFrame.createPanel(new CellGridLayout());
        this.getContentPane().add("x=0", totalsPanel);
        totalsPanel.add("xGrow=t,xBorder=0", this.labeledPanel(342, this.statLLabel = new JLabel("", SwingConstants.RIGHT)));
        totalsPanel.add("xGrow=f", new JLabel(Messages.getString(416)));
        totalsPanel.add("x=0", this.statJLabel = new JLabel("", SwingConstants.RIGHT));
        totalsPanel.add(new JLabel(Messages.getString(318)));
        totalsPanel.add("x=0", this.labeledPanel(343, this.statMLabel = new JLabel("", SwingConstants.RIGHT)));
        totalsPanel.add(new JLabel(Messages.getString(416)));
        totalsPanel.add("x=0", this.statNLabel = new JLabel("", SwingConstants.RIGHT));
        totalsPanel.add(new JLabel(Messages.getString(318)));
        totalsPanel.add("x=0", this.statKLabel = new JLabel("", SwingConstants.RIGHT));
        totalsPanel.add(new JLabel(Messages.getString(615)));
        totalsPanel.add("x=0", this.statOLabel = new JLabel("", SwingConstants.RIGHT));
        totalsPanel.add(new JLabel(Messages.getString(616)));
        totalsPanel.add("x=0", this.labeledPanel(487, this.roundTripLabel = new JLabel("", SwingConstants.RIGHT)));
        totalsPanel.add(new JLabel(Messages.getString(424)));
        final JPanel tablePanel = AppFrame.createPanel(new CellGridLayout());
        // Each cell draws its top and left edges so neighbouring cells share lines; the last
        // column also draws its right edge.
        MatteBorder cellBorder = BorderFactory.createMatteBorder(1, 1, 0, 0, Color.black);
        MatteBorder lastCellBorder = BorderFactory.createMatteBorder(1, 1, 0, 1, Color.black);
        this.getContentPane().add("x=0", tablePanel);
        final JLabel cornerLabel = new JLabel();
        tablePanel.add("xGrow=f,yGrow=t,xBorder=0,yBorder=0", cornerLabel);
        cornerLabel.setBorder(cellBorder);
        cornerLabel.setBackground(Color.gray);
        cornerLabel.setOpaque(true);
        final JLabel columnTitle1 = new JLabel(Messages.getString(341), SwingConstants.CENTER);
        tablePanel.add("xGrow=t", columnTitle1);
        columnTitle1.setBorder(cellBorder);
        columnTitle1.setBackground(Color.gray);
        columnTitle1.setOpaque(true);
        final JLabel columnTitle2 = new JLabel(Messages.getString(414), SwingConstants.CENTER);
        tablePanel.add(columnTitle2);
        columnTitle2.setBorder(cellBorder);
        columnTitle2.setBackground(Color.gray);
        columnTitle2.setOpaque(true);
        final JLabel columnTitle3 = new JLabel(Messages.getString(578), SwingConstants.CENTER);
        tablePanel.add(columnTitle3);
        columnTitle3.setBorder(lastCellBorder);
        columnTitle3.setBackground(Color.gray);
        columnTitle3.setOpaque(true);
        final int[] rowTitles = { 536, 293, 450, 491, 386, 488, 507 };
        for (int i = 0; i < rowTitles.length; ++i) {
            final JLabel rowTitle = new JLabel(Messages.getString(rowTitles[i]));
            tablePanel.add("x=0,xGrow=f", rowTitle);
            // For the last row the borders gain a bottom edge that closes the table.
            if (i == rowTitles.length - 1) {
                cellBorder = BorderFactory.createMatteBorder(1, 1, 1, 0, Color.black);
                lastCellBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, Color.black);
            }
            rowTitle.setBorder(cellBorder);
            rowTitle.setBackground(Color.gray);
            rowTitle.setOpaque(true);
            // Cells start as a centered "-" and keep it until a value for that cell arrives.
            for (int j = i * 3; j < i * 3 + 3; ++j) {
                tablePanel.add(this.statLabels[j] = new JLabel("-", SwingConstants.CENTER));
                this.statLabels[j].setBorder((j == i * 3 + 2) ? lastCellBorder : cellBorder);
            }
        }
        this.getContentPane().add("x=0,xSpan=1", this.closeButton = new JButton(Messages.getString(16)));
        this.closeButton.addActionListener(this);
        this.getContentPane().add(this.helpButton = new JButton(Messages.getString(14)));
        this.helpButton.addActionListener(this);
        (this.statsCollector = clientSession.getStats()).addListener(this.statsListener);
        // The window itself handles ticks, so actionPerformed tells them apart from button presses
        // by the event source.
        this.refreshTimer = new Timer(1000, this);
        this.refreshTimer.start();
    }
    
    public final void actionPerformed(final ActionEvent actionEvent) {
        if (actionEvent.getSource() == this.closeButton) {
            this.dispose();
            return;
        }
        if (actionEvent.getSource() == this.helpButton) {
            bV.showHelp("serverStatsWin.html");
            return;
        }
        // Once every 60 ticks, roughly once a minute, statsCollector.start() is called again.
        ++this.secondCounter;
        // At one tick per second, 60 ticks is about a minute.
        if (this.secondCounter >= 60) {
            this.statsCollector.start();
            this.secondCounter = 0;
        }
        // Skipped while hidden and until the first update has set startTime.
        if (this.isVisible() && this.startTime != 0L) {
            this.updateUptime();
        }
    }
    
    private void updateUptime() {
        // Example: an elapsed time of 90,061,000 ms splits into 1 day, 1 hour, 1 minute and 1
        // second; each step removes the larger unit before dividing by the next.
        final long elapsed = System.currentTimeMillis() - this.startTime;
        final int days = (int)(elapsed / 86400000L);
        final long afterDays = elapsed - days * 86400000L;
        final int hours = (int)(afterDays / 3600000L);
        final long afterHours = afterDays - hours * 3600000L;
        final int minutes = (int)(afterHours / 60000L);
        final long afterMinutes = afterHours - minutes * 60000L;
        this.uptimeLabel.setText(Messages.formatArgs(344, new Object[] { new Integer(days), new Integer(hours), new Integer(minutes), new Integer((int)(afterMinutes / 1000L)) }));
    }
    
    private void updateStats(final HashMap map) {
        // Keys a, b and c fill the summary line.
        this.infoLabel.setText(Messages.formatArgs(206, new Object[] { map.get("a"), map.get("b"), map.get("c") }));
        if (this.startTime == 0L) {
            // Key d holds seconds and must be a Long; it is scaled to milliseconds and stored, so
            // this branch runs only on the first update.
            this.startTimeLabel.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(this.startTime = ((Long)map.get("d")) * 1000L)));
            this.updateUptime();
        }
        // Its seven tokens match the seven table rows; row "e" reads keys e0, e1 and e2.
        final StringTokenizer prefixes = new StringTokenizer("e f w r g h i");
        for (int i = 0; i < this.statLabels.length; i += 3) {
            final String prefix = prefixes.nextToken();
            for (int j = 0; j < 3; ++j) {
                final Object value;
                // A missing key leaves the cell's previous text, so a cell keeps "-" until its
                // first value; values that are found are shown right-aligned.
                if ((value = map.get(prefix + j)) != null) {
                    this.statLabels[i + j].setText(value.toString());
                    this.statLabels[i + j].setHorizontalAlignment(SwingConstants.RIGHT);
                }
            }
        }
        // NumberFormat.format(Object) accepts only Number values, so keys j to o must hold
        // numbers.
        this.statJLabel.setText(ServerStatsWindow.numberFormat.format(map.get("j")));
        this.statLLabel.setText(ServerStatsWindow.numberFormat.format(map.get("l")));
        this.statKLabel.setText(ServerStatsWindow.numberFormat.format(map.get("k")));
        this.statMLabel.setText(ServerStatsWindow.numberFormat.format(map.get("m")));
        this.statNLabel.setText(ServerStatsWindow.numberFormat.format(map.get("n")));
        this.statOLabel.setText(ServerStatsWindow.numberFormat.format(map.get("o")));
        // Uses the collector's elapsed field rather than a map entry.
        this.roundTripLabel.setText(ServerStatsWindow.numberFormat.format(this.statsCollector.elapsed));
        // First update only: the window is sized next to the owner and shown, then owner is
        // cleared so later updates leave placement alone.
        if (this.owner != null) {
            this.packRelativeTo(this.owner);
            this.setResizable(false);
            this.setVisible(true);
            this.owner = null;
        }
    }
    
    private static NumberFormat createNumberFormat() {
        final NumberFormat instance;
        (instance = NumberFormat.getInstance()).setGroupingUsed(true);
        return instance;
    }
    
    private JComponent labeledPanel(final int messageId, final JComponent component) {
        final JPanel panel;
        (panel = new JPanel(new CellGridLayout())).add(new JLabel(Messages.getString(messageId)));
        panel.add("xGrow=t", component);
        return panel;
    }
    
    public final void dispose() {
        // Without these steps the timer would keep firing and the collector would keep calling
        // into a disposed window.
        this.refreshTimer.stop();
        this.statsCollector.removeListener(this.statsListener);
        super.dispose();
    }
    
    /**
     * Static entry used by the anonymous listener to reach the private updateStats.
     */
    public static final void forwardStats(final ServerStatsWindow window, final HashMap stats) {
        window.updateStats(stats);
    }
    
    static {
        numberFormat = createNumberFormat();
    }
}
