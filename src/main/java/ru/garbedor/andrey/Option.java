/*
 * A labelled choice whose selected flag starts from the static default as it stands when the
 * Option is built.
 */
package ru.garbedor.andrey;

public class Option 
{
	
	public static boolean defaultSelected = false;
	
	public String   label;
	/**
	 * Options already built keep their flag when defaultSelected changes later.
	 */
	public boolean  selected = defaultSelected;
	
	public Option(String str)
	{
		label = str;
	}
	
}
