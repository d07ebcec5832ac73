/*
 * Exercises the shared helpers: time formatting in the string table, CellGridLayout's column
 * widths and spans, OutputPane's cap on kept lines, and the sorted list model's order, duplicate
 * refusal and change events.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import java.awt.Dimension;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.Test;

/** The shared classes that every window rests on. */
class SharedClassesTest {
	static {
		Messages.load("unnamed/strings");
	}

	@Test
	void stringTableFormatsAndParsesTimes() throws Exception {
		// 3725 seconds survive a format-and-parse round trip, "5:00" reads as minutes and seconds,
		// and text that is no time throws.
		assertEquals(3725, Messages.parseTime(Messages.formatTime(3725)));
		assertEquals(300, Messages.parseTime("5:00"));
		assertThrows(java.text.ParseException.class, () -> Messages.parseTime("later"));
	}

	@Test
	void cellGridLayoutGivesGrowableCellsTheSpareRoom() {
		JPanel panel = new JPanel(new CellGridLayout());
		JLabel fixed = new JLabel("fixed"), growing = new JLabel("growing"), below = new JLabel("below");
		panel.add("xGrow=f", fixed);
		panel.add("xGrow=t", growing);
		// "x=0" sends this label back to the first column, so it starts a row under the others
		// and, spanning both columns, takes the panel's full width.
		panel.add("x=0,xSpan=2,xGrow=f", below);
		// A panel 100 pixels wider than preferred shows where spare room goes: all of it to the
		// growable column, none to the fixed one.
		panel.setSize(panel.getPreferredSize().width + 100, panel.getPreferredSize().height);
		panel.doLayout();
		assertEquals(fixed.getPreferredSize().width, fixed.getWidth());
		assertEquals(growing.getPreferredSize().width + 100, growing.getWidth());
		assertTrue(below.getY() >= fixed.getY() + fixed.getHeight());
		assertEquals(fixed.getX(), below.getX());
		assertEquals(panel.getWidth(), below.getWidth());
		// A wide cell spanning two columns before a third gets its width, the gap after it aside.
		JPanel spans = new JPanel(new CellGridLayout());
		JLabel wide = new JLabel();
		wide.setPreferredSize(new Dimension(200, 20));
		wide.setMinimumSize(wide.getPreferredSize());
		spans.add("xGrow=f", new JLabel("fixed"));
		spans.add("xGrow=t", new JLabel("growing"));
		spans.add("xGrow=f", new JLabel("third"));
		spans.add("x=0,xSpan=2,xGrow=t", wide);
		spans.setSize(spans.getPreferredSize());
		spans.doLayout();
		// The wide cell must get its full 200 pixels at both the preferred and the minimum panel
		// size.
		assertEquals(200, wide.getWidth());
		spans.setSize(spans.getMinimumSize());
		spans.doLayout();
		assertEquals(200, wide.getWidth());
	}

	@Test
	void outputPaneKeepsAtMostItsNumberOfEntries() throws Exception {
		OutputPane pane = new OutputPane(null, 2);
		for (String line : new String[] {"a", "b", "c", "d"})
			pane.appendLine(line);
		// With room for two entries, the four lines leave only the last two, joined by one
		// newline.
		assertEquals("c\nd", pane.document.getText(0, pane.document.getLength()));
	}

	@Test
	void sortedListModelKeepsOrderAndHoldsEachElementOnce() {
		// The comparator reads mode through an array, so setting it to -1 reverses the order that
		// sort applies.
		final int[] mode = { 1 };
		ListModel2 model = new ListModel2((Comparator) (a, b) -> mode[0] * ((String) a).compareTo((String) b));
		List<ListDataEvent> events = new ArrayList<>();
		model.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) { events.add(e); }
			public void intervalRemoved(ListDataEvent e) { events.add(e); }
			public void contentsChanged(ListDataEvent e) { events.add(e); }
		});
		model.add("c");
		model.add("a");
		model.add("b");
		// The second "a" is not added, so three elements remain.
		model.add("a");
		assertEquals(List.of("a", "b", "c"), List.of(model.get(0), model.get(1), model.get(2)));
		mode[0] = -1;
		model.sort();
		assertEquals("c", model.getElementAt(0));
		model.remove("b");
		assertEquals(2, model.getSize());
		assertEquals(6, events.size());
	}
}
