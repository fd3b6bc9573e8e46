/*
 * A mutable pair of int bounds, start and end, with no check on their order or range.
 */
package com.jalvalin.graybox.common;

public class TextSection{
	public int start,end;
	public TextSection(){
	}
	public TextSection(int s,int e){
		start=s;
		end=e;
	}
}
