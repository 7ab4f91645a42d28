package com.garsaro.androidiqtest.free;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * One taken test. Serializable for the legacy "Records" file and stored as JSON with Gson. The
 * answers hold one slot per answer ("" when blank): 37 for classic (questions 26-29 take two),
 * 39 for Mensa.
 */
public class Record implements Serializable {
	private IqTestManager.TestType type;
	private String name;
	private int score;
	private Date date;
	private String[] answers;

	public Record(IqTestManager.TestType type, String name) {
		this.type = type;
		this.name = name;
		this.answers = new String[(type == IqTestManager.TestType.kTestTypeMensa) ? 39 : 37];
		Arrays.fill(this.answers, "");
	}

	public IqTestManager.TestType getType() {
		return this.type;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getScore() {
		return this.score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public Date getDate() {
		return this.date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String[] getAnswers() {
		return this.answers;
	}
}
