package com.garsaro.androidiqtest.free;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A choice button of a question; its value is the letter of the choice it shows.
 */
public class AnswerButton extends ImageButton {
	protected String value = "";

	public AnswerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
