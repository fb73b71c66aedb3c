package com.fenrerex.mediacentric.servicescommon.routines;

public abstract class AbstractRoutine {
	private String id;
	private int cyclesJump;
	/**
	 * Per instance, so each routine keeps its own counter. Starting at -1 makes the first check
	 * reset it to 0 without skipping.
	 */
	private int cyclesJumped = -1;

	protected String criticalError = "";
	protected long criticalErrorTime = 0L;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getCyclesJump() {
		return this.cyclesJump;
	}

	public void setCyclesJump(int cyclesJump) {
		this.cyclesJump = cyclesJump;
	}

	public void setCriticalError(String criticalError) {
		this.criticalError = criticalError;
	}

	public String getCriticalError() {
		return (this.criticalError == null) ? "" : this.criticalError;
	}

	public long getCriticalErrorTime() {
		return this.criticalErrorTime;
	}

	public void setCriticalErrorTime(long time) {
		this.criticalErrorTime = time;
	}

	public abstract Object execute();

	public abstract boolean needCriticalNotification(int configurationCriticalInterval);

	public abstract void ackCriticalError();

	public boolean checkCyclesJump() {
		// Zero disables skipping and leaves the counter untouched.
		if (this.cyclesJump == 0) {
			return false;
		}
		// With cyclesJump 2, calls return false, true, true, false, true, true, and so on.
		if (cyclesJumped < this.cyclesJump && cyclesJumped >= 0) {
			cyclesJumped++;
			return true;
		}
		cyclesJumped = 0;
		return false;
	}
}
