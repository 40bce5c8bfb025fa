package com.braralin.www.begourmet.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * It's used to contain two informations for each item in the time selector
 */
public class TimeSelector {
  public String label;
  public Date date;

  /**
   * This use initialization control ever the item
   * @param label Date label
   * @param date Date of the order if the client's decided to order in the future
   */
  public TimeSelector(String label, Date date){
    this.label = label;
    this.date = date;
  }
  @Override
  public String toString(){
    return this.label;
  }

  /**
   * To generate the time slot beetween StartingDate and endingDate for the current diningOption
   * @param StartingDate Is the first available date for this diningOption
   * @param EndingDate Is the last available date for this diningOption
   * @param SlotInterval Minutes between two slots
   * @param AsapSlot How much the user need to wait the food, it is used to generate the asap slot
   * @param List List which will be filled with the result
   * @param noAsapDate Doesn't display the asap date
   * @return A list containing all the element saved
   */
  public static List<TimeSelector> generateTimeSlots(Calendar StartingDate, Calendar EndingDate, int SlotInterval, boolean asap, int AsapSlot, List<TimeSelector> List, boolean noAsapDate){
    // A null start or end yields a new empty list, not the caller's list.
    if(StartingDate == null)
      return new ArrayList<>();
    if(EndingDate == null)
      return new ArrayList<>();
    Calendar GeneratedDate =  Calendar.getInstance();
    GeneratedDate.setTime(StartingDate.getTime());
    // The first slot is pushed back by the wait time, e.g. a 14:02 start with a 20 minute wait
    // gives 14:22.
    if(AsapSlot > 0)
      GeneratedDate.add(Calendar.MINUTE, AsapSlot);
    // Generate asap label and value
    if(asap){
      if(noAsapDate){

        // With noAsapDate the ASAP entry carries a null date, so readers of the date field must
        // handle null.
        List.add(new TimeSelector(String.format("ASAP%s",(AsapSlot > 0 ? " (" + AsapSlot + " min)" : "")), null));
      } else {
        List.add(new TimeSelector(String.format("ASAP%s",(AsapSlot > 0 ? " (" + AsapSlot + " min)" : "")), GeneratedDate.getTime()));
      }
    }

    // Round the minutes up to the next multiple of 5
    double current_min = GeneratedDate.get(Calendar.MINUTE);
    // Example: 23 minutes gives 2.3, so the digit is 3 and 2 minutes are added, reaching 25; 27
    // minutes gives digit 7 and 3 minutes are added, reaching 30.
    double last_digit_min = current_min / 10;
    int rounded_digit = (int) (Math.round((last_digit_min - (int) last_digit_min) * 100) / 10);
    if(rounded_digit > 0){
      if(rounded_digit > 5)
        GeneratedDate.add(Calendar.MINUTE, 10 - rounded_digit);
      else
        GeneratedDate.add(Calendar.MINUTE, 5 - rounded_digit);
    }

    // The interval is added before the first check, so the rounded time itself never becomes a
    // slot; with a non-positive SlotInterval the loop never ends.
    while(GeneratedDate.getTimeInMillis() < EndingDate.getTimeInMillis()){
      GeneratedDate.add(Calendar.MINUTE, SlotInterval);
      if(GeneratedDate.getTimeInMillis() < EndingDate.getTimeInMillis()){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        // Entries already in the caller's list are not added again, so repeated calls can share
        // one list.
        if(!Util.checkItemExists(List, new TimeSelector(sdf.format(GeneratedDate.getTime()), GeneratedDate.getTime()))){
          List.add(new TimeSelector(sdf.format(GeneratedDate.getTime()), GeneratedDate.getTime()));
        }
      }
    }
    return List;
  }

  /**
   * To generate the date slot beetween StartingDate and endingDate for the current diningOption
   * @param StartingDate Is the first available date for this diningOption
   * @param EndingDate Is the last available date for this diningOption
   * @param isForDateSelection Add relative date label to the slot
   * @param List List which will be filled with the result
   * @return A list containing all the element saved
   */
  public static List<TimeSelector> generateDateSlots(Calendar StartingDate, Calendar EndingDate, boolean isForDateSelection, List<TimeSelector> List){
    if(StartingDate == null)
      return new ArrayList<>();
    if(EndingDate == null)
      return new ArrayList<>();
    // Both calendars are truncated to midnight in place, so the caller's objects are changed.
    StartingDate.set(Calendar.MILLISECOND, 0);
    StartingDate.set(Calendar.SECOND, 0);
    StartingDate.set(Calendar.MINUTE, 0);
    StartingDate.set(Calendar.HOUR_OF_DAY, 0);
    EndingDate.set(Calendar.MILLISECOND, 0);
    EndingDate.set(Calendar.SECOND, 0);
    EndingDate.set(Calendar.MINUTE, 0);
    EndingDate.set(Calendar.HOUR_OF_DAY, 0);
    Calendar GeneratedDate =  Calendar.getInstance();
    GeneratedDate.setTime(StartingDate.getTime());
    
    // Get today date
    Calendar Today =  Calendar.getInstance();

    // Get tomorrow date
    Calendar Tomorrow =  Calendar.getInstance();
    // Today and Tomorrow are compared by formatted day, so the time of day does not matter.
    Tomorrow.setTime(Today.getTime());
    Tomorrow.add(Calendar.DATE, 1);

    // The end day is included because of the less-or-equal test.
    while(GeneratedDate.getTimeInMillis() <= EndingDate.getTimeInMillis()){
      if(Util.formatDate(GeneratedDate.getTime(), "dd.MM.yyyy").equals(Util.formatDate(Today.getTime(), "dd.MM.yyyy")) && isForDateSelection){
        if(!Util.checkItemExists(List, new TimeSelector("Today", GeneratedDate.getTime()))){
          List.add(new TimeSelector("Today", GeneratedDate.getTime()));
        }
      } else if(Util.formatDate(GeneratedDate.getTime(), "dd.MM.yyyy").equals(Util.formatDate(Tomorrow.getTime(), "dd.MM.yyyy")) && isForDateSelection){
        if(!Util.checkItemExists(List, new TimeSelector("Tomorrow", GeneratedDate.getTime()))){
          List.add(new TimeSelector("Tomorrow", GeneratedDate.getTime()));
        }
      } else {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        if(!Util.checkItemExists(List, new TimeSelector(sdf.format(GeneratedDate.getTime()), GeneratedDate.getTime()))){
          List.add(new TimeSelector(sdf.format(GeneratedDate.getTime()), GeneratedDate.getTime()));
        }
      }
      GeneratedDate.add(Calendar.DAY_OF_MONTH, 1);
    }
    return List;
  }
}
