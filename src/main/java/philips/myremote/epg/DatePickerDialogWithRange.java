/*
 * Date picker dialog that keeps the chosen date inside an inclusive min..max range. Each change is
 * checked against the bounds, and a date outside them resets the picker to the bound it crossed.
 */
package philips.myremote.epg;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public class DatePickerDialogWithRange extends DatePickerDialog
{
	/**
	 * Months follow DatePicker's zero-based numbering. All bounds default to 0 until the
	 * constructor sets them.
	 */
	int maxYear = 0;
	int maxMonth = 0;
	int maxDay = 0;
	int minYear = 0;
	int minMonth = 0;
	int minDay = 0;
	
	int initYear = 0;
	int initMonth = 0;
	int initDay = 0;
	
	public DatePickerDialogWithRange(Context context, OnDateSetListener callBack, int initYear, int initMonth, int initDay,int minYear ,int minMonth ,int minDay,  int maxYear, int maxMonth, int maxDay) 
	{
		super(context, callBack, initYear, initMonth, initDay);
		this.initDay = initDay;
		this.initMonth = initMonth;
		this.initYear = initYear;
		this.minDay =  minDay;
		this.minMonth = minMonth;
		this.minYear = minYear;
		this.maxDay = maxDay;
		this.maxMonth = maxMonth;
		this.maxYear = maxYear;
		
		
	}
	
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	{
		super.onDateChanged(view, year, monthOfYear, dayOfMonth);
		
		// Upper-bound checks run before lower-bound ones, so if min were after max, the max bound
		// would win. Example: with max month 5 and max day 20, month 5 day 21 in the max year
		// fails the third test and resets to the max date.
		if (year > maxYear)
		{
			view.updateDate(maxYear, maxMonth, maxDay);
		}
		else if ((monthOfYear > maxMonth) && (year == maxYear))
		{
			view.updateDate(maxYear, maxMonth, maxDay);
		}
		else if ((dayOfMonth > maxDay) && (year == maxYear) && (monthOfYear == maxMonth))
		{
			view.updateDate(maxYear, maxMonth, maxDay);
		}
		else if (year < minYear)
		{
			view.updateDate(minYear, minMonth, minDay);
		}
		else if ((monthOfYear < minMonth) && (year == minYear))
		{
			view.updateDate(minYear, minMonth, minDay);
		}
		else if ((dayOfMonth < minDay) && (year == minYear) && (monthOfYear == minMonth))
		{
			view.updateDate(minYear, minMonth, minDay);
		}
	}
}
