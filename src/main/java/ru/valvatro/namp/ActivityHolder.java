package ru.valvatro.namp;

//Used to hold the activity context
public final class ActivityHolder
{
  /**
   * Set once by the constructor and never reassigned in this class.
   */
  MainActivity activity;
  ActivityHolder(MainActivity activity)
  {
	  this.activity = activity; 
  }
}
