/*
 * getValue reads the text box into a Calendar that show uses to open a DatePickerDialog or a
 * TimePickerDialog, and the picker's callback hands the picked Calendar to setValue. setValue
 * writes both the display text and the pure value, then fires a CTRL_MODIFY event. Only one dialog
 * is kept at a time, and update moves that dialog to the current value while it is open.
 */
package com.torrazo.controls;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.widget.TintContextWrapper;

import com.torrazo.unipaas.gui.low.ControlEventHandler2.EventType;
import com.torrazo.unipaas.gui.low.TextBoxHandler;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.FieldValidator;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.ViewPageLookup;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The date or time picker of a date or time text box. A date picker opens on the date that the
 * text box shows, read through its picture; a time picker on the text box's pure value (HHmmss).
 * An empty or unreadable value opens on now. The picked value becomes the text box's pure value
 * (dates as yyyyMMdd, times as HHmmss), its text shows a date as its picture shows dates and a time
 * in the device's short format, and the change is reported as a modification of the text box.
 */
public class DateTimePickerManager {

	static final String PURE_DATE_FORMAT = "yyyyMMdd";
	static final String PURE_TIME_FORMAT = "HHmmss";

	private final MgTextBox textBox;
	/**
	 * The last dialog built; show builds no new one while it is showing, and update acts only
	 * while it is showing.
	 */
	private Dialog dialog;

	public DateTimePickerManager(MgTextBox textBox) {
		this.textBox = textBox;
	}

	private boolean isTime() {
		return FieldValidator.getViewType(textBox) == FieldType.TIME;
	}

	// the picture of the text box's control
	private Picture getPicture() {
		return ViewPageLookup.getManagementPage(textBox).getDisplayTokens();
	}

	/**
	 * @return the date of the text box, or its pure time value, as a calendar, or now
	 */
	Calendar getValue() {
		// Starts as now, so any part that is not parsed keeps the current date or time.
		Calendar calendar = Calendar.getInstance();
		if (!isTime()) {
			int day = FieldFormatter.getInstance().parseDateString(textBox.getText().toString(), getPicture(), 0);
			// A zero, negative or BAD_DATE result from the parser leaves the calendar at now.
			if (day > 0 && day != FieldFormatter.BAD_DATE) {
				FieldFormatter.DateParts parts = FieldFormatter.getInstance().createDateParts();
				FieldFormatter.getInstance().computeDateFields(parts, day, false, 0);
				// Calendar months are zero based, so the parsed month is shifted down by one:
				// month 3 becomes Calendar value 2.
				calendar.set(parts.year, parts.month - 1, parts.day);
			}
			return calendar;
		}
		String pure = textBox.getPureValue();
		if (pure != null && pure.trim().length() > 0) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(PURE_TIME_FORMAT, Locale.US);
				// Strict parsing rejects a value such as 256000 (hour 25) instead of rolling it
				// over into the next day.
				format.setLenient(false);
				Date date = format.parse(pure.trim());
				Calendar parsed = Calendar.getInstance();
				parsed.setTime(date);
				// Only hour, minute and second are copied, because the parsed Date carries no
				// useful date; the day stays today's.
				calendar.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
				calendar.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
				calendar.set(Calendar.SECOND, parsed.get(Calendar.SECOND));
			} catch (ParseException e) {
				// an unreadable value opens the picker on now
			}
		}
		return calendar;
	}

	private Context getActivityContext() {
		Context context = textBox.getContext();
		if (context instanceof TintContextWrapper)
			context = ((TintContextWrapper) context).getBaseContext();
		return context;
	}

	/**
	 * Opens the picker for the text box's value.
	 */
	public void show() {
		if (dialog != null && dialog.isShowing())
			return;
		Calendar value = getValue();
		if (isTime()) {
			dialog = new TimePickerDialog(getActivityContext(), new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Starting from getValue keeps the other calendar fields as they are; seconds
					// are then reset to 0 because the picker has no seconds.
					Calendar picked = getValue();
					picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
					picked.set(Calendar.MINUTE, minute);
					picked.set(Calendar.SECOND, 0);
					setValue(picked);
				}
			}, value.get(Calendar.HOUR_OF_DAY), value.get(Calendar.MINUTE),
					android.text.format.DateFormat.is24HourFormat(getActivityContext()));
		} else {
			dialog = new DatePickerDialog(getActivityContext(), new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
					// The month from the picker is already zero based, as Calendar.set expects it.
					Calendar picked = getValue();
					picked.set(year, month, dayOfMonth);
					setValue(picked);
				}
			}, value.get(Calendar.YEAR), value.get(Calendar.MONTH), value.get(Calendar.DAY_OF_MONTH));
		}
		dialog.show();
	}

	/**
	 * Makes the picked value the text box's value.
	 */
	void setValue(Calendar picked) {
		Date date = picked.getTime();
		// The pure value is formatted with the US locale so it always has plain digits; picking
		// 14:05 gives 140500.
		String pure = new SimpleDateFormat(isTime() ? PURE_TIME_FORMAT : PURE_DATE_FORMAT, Locale.US).format(date);
		// a date is written as the box's picture shows dates
		textBox.setText(isTime() ? DateFormat.getTimeInstance(DateFormat.SHORT).format(date)
				: FieldFormatter.getInstance().formatDate(String.valueOf(FieldFormatter.toOrdinal(picked.get(Calendar.YEAR),
						picked.get(Calendar.MONTH) + 1, picked.get(Calendar.DAY_OF_MONTH))), getPicture(), 0, false));
		// The display text is set before the pure value, and the modify event comes last, once
		// both are in place.
		textBox.setPureValue(pure);
		TextBoxHandler.getInstance().handleEvent(EventType.CTRL_MODIFY, textBox, null);
	}

	/**
	 * The pure value of the text box changed: an open picker moves to it.
	 */
	public void update() {
		// Nothing happens when no picker has been shown or the last one is closed.
		if (dialog == null || !dialog.isShowing())
			return;
		Calendar value = getValue();
		if (dialog instanceof DatePickerDialog)
			((DatePickerDialog) dialog).updateDate(value.get(Calendar.YEAR), value.get(Calendar.MONTH),
					value.get(Calendar.DAY_OF_MONTH));
		else if (dialog instanceof TimePickerDialog)
			((TimePickerDialog) dialog).updateTime(value.get(Calendar.HOUR_OF_DAY), value.get(Calendar.MINUTE));
	}
}
