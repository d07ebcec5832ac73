package unnamed;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Date editing dialog -- this edits a date with partials. It calls an action
 * listener when the date is changed, before the dialog is disposed.
 */
public final class DateDialog extends FramePanel {

	/**
	 * Date dialog date. Call this object's action listener for changes to take
	 * place.
	 */
	public PartialDate date;

	/**
	 * Date dialog year text field.
	 */
	private PromptField yearField = new PromptField();

	/**
	 * Date dialog month combo box.
	 */
	private final JComboBox monthBox = new JComboBox();

	/**
	 * Date dialog day text field.
	 */
	private PromptField dayField = new PromptField();

	/**
	 * Date dialog action listener.
	 */
	private ActionListener listener;

	/**
	 * Date dialog list model. When the date is changed, the list model will
	 * have the date removed and then added.
	 */
	private DefaultListModel model;

	/**
	 * Date dialog number format - used to parse the year and day fields.
	 */
	private static final NumberFormat numberFormat = NumberFormat.getInstance();

	/**
	 * Date dialog year format - its calendar is used to build dates; also
	 * goes from date to year text.
	 */
	private static final SimpleDateFormat yearFormat = new SimpleDateFormat(
			"yyyy"); //$NON-NLS-1$

	/**
	 * Date dialog month format - used for the month names.
	 */
	private static final SimpleDateFormat monthFormat = new SimpleDateFormat(
			"MMMM"); //$NON-NLS-1$

	/**
	 * Date dialog day format - used to go from date to day text.
	 */
	private static final SimpleDateFormat dayFormat = new SimpleDateFormat(
			"d"); //$NON-NLS-1$

	/**
	 * Date dialog constructor. Dialog will be placed at the component and
	 * editing will be stored at date's storage. <code>listener</code> is
	 * invoked whenever the date is changed.
	 */
	public DateDialog(PartialDate date, Component comp, DefaultListModel model,
			ActionListener listener) {
		super(Messages.getString(157));
		if (date == null)
			this.date = new PartialDate();
		else
			this.date = date;
		this.listener = listener;
		this.model = model;

		// The calendar of the static year format is shared by all dialogs. Setting its month here
		// to build the names also changes the state that applyDate starts from.
		Calendar calendar = yearFormat.getCalendar();

		// Create the fields; they only get filled for the parts the date has
		content.add("xGrow=f,yGrow=f", new JLabel( //$NON-NLS-1$
				(Messages.getString(125))));
		content.add("xGrow=t", yearField); //$NON-NLS-1$
		// A zero part is absent and leaves its field empty.
		if (this.date.year != 0)
			yearField.setText(yearFormat.format(this.date.toDate()));

		content.add("x=0,xGrow=f", new JLabel( //$NON-NLS-1$
				(Messages.getString(138))));
		content.add(monthBox);

		// Index 0 is the "no month" entry. A month i sits at i + 1 - minimum, so January (minimum
		// 0) is at index 1.
		monthBox.addItem(Messages.getString(151));
		calendar.set(Calendar.DATE, 1);
		for (int i = calendar.getMinimum(Calendar.MONTH); i <= calendar
				.getMaximum(Calendar.MONTH); i++) {
			calendar.set(Calendar.MONTH, i);
			monthBox.addItem(monthFormat.format(calendar.getTime()));
		}

		if (this.date.month != 0) {
			calendar.setTime(this.date.toDate());
			monthBox.setSelectedIndex(calendar.get(Calendar.MONTH) + 1
					- calendar.getMinimum(Calendar.MONTH));
		}

		content.add("x=0", new JLabel( //$NON-NLS-1$
				(Messages.getString(132))));
		content.add(dayField);
		if (this.date.day != 0) {
			dayField.setText(dayFormat.format(this.date.toDate()));
		}
		addButton(Messages.getString(16), new ActionListener() {
			private final DateDialog dialog = DateDialog.this;

			public final void actionPerformed(ActionEvent e) {
				commit(dialog);
			}
		});

		addButton(Messages.getString(8), new ActionListener() {
			private final DateDialog dialog = DateDialog.this;

			public final void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		packRelativeTo(comp);
		setVisible(true);
	}

	/**
	 * Date dialog "apply date" function. This will close the dialog if
	 * successful. Otherwise, it'll show an error message.
	 */
	private void applyDate() {
		// Build the date with the year format's calendar and check it with a
		// Gregorian calendar
		Calendar calendar = yearFormat.getCalendar();
		GregorianCalendar testCal = new GregorianCalendar();

		int year, month = 0, day = 0;

		try {
			// An empty or non-numeric year throws ParseException and ends at the error dialog.
			year = (numberFormat.parse(yearField.getText()).intValue());

			// Day is only legal if month is legal
			if ((month = monthBox.getSelectedIndex()) > 0
					&& !(dayField.getText().equals("")))
				day = (numberFormat.parse(dayField.getText()).intValue());

			// The calendar is lenient, so a day that is out of range rolls over. Reading the
			// values back below normalizes them.
			calendar.set(Calendar.DATE, 1);
			calendar.set(Calendar.YEAR, year);
			if (month > 0)
				calendar.set(Calendar.MONTH, month - 1
						+ calendar.getMinimum(Calendar.MONTH));

			if (day > 0)
				calendar.set(Calendar.DATE, day);

			testCal.setTime(calendar.getTime());

			// Check validity -- valid year, day is real day (Jan 32 == Feb 1)
			if ((testCal.get(Calendar.YEAR) > 0)
					&& (testCal.get(Calendar.ERA) == GregorianCalendar.AD)) {
				year = (testCal.get(Calendar.YEAR));
				// Turns the calendar month back into the dialog's 1-based month, with 0 meaning
				// none.
				if (month > 0)
					month = (testCal.get(Calendar.MONTH)
							- testCal.getMinimum(Calendar.MONTH) + 1);
				if (day > 0)
					day = (testCal.get(Calendar.DATE));
			} else {
				throw new ParseException(null, 0);
			}

			// If there was a change...
			if ((year != date.year) || (month != date.month)
					|| (day != date.day)) {
				model.removeElement(date);
				date.setYear(year);
				date.setMonth(month);
				date.setDay(day);
				model.addElement(date);
				listener
						.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "")); //$NON-NLS-1$
			}
			// Closes the dialog even when nothing changed.
			dispose();
			return;
		} catch (ParseException pe) {
		}

		// If invalid date, show an error dialog.
		// The parse exception is only thrown to allow this block
		// to execute.
		new ErrorDialog(Messages.getString(117), this);
	}

	/**
	 * Date dialog commit function - called from ok button. Checks for data
	 * validity and sets the date ONLY where valid. If it ever closes, it will
	 * have set the date. If not, the error dialog will show.
	 */
	public static final void commit(DateDialog dialog) {
		dialog.applyDate();
	}

}
