/*
 * Steps a level toward a target by a fixed amount on each advance call. Once the level reaches or
 * passes the target it snaps to it, and it stays finished until setTarget is called again.
 */
package com.tortanor.ui.chat.audio;

public final class LevelAnimator {
	private float targetLevel;
	private int stepSize;
	private float currentLevel;
	private boolean finished;

	public LevelAnimator(int steps, float startLevel) {
		stepSize = steps;
		currentLevel = startLevel;
		finished = false;
	}

	public final void setTarget(float targetLevel) {
		this.targetLevel = targetLevel;
		finished = false;
	}

	/**
	 * For example, with level 0, target 25 and step 10, the level goes 10, then 20, then 30; 30
	 * passes 25, so it snaps to 25 and finishes.
	 */
	public final void advance() {
		if (!finished) {
			if (targetLevel > currentLevel) {
				currentLevel += stepSize;
				if (currentLevel >= targetLevel) {
					finished = true;
					currentLevel = targetLevel;
				}
			} else {
				currentLevel -= stepSize;
				if (currentLevel <= targetLevel) {
					finished = true;
					currentLevel = targetLevel;
				}
			}
		}
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void finish() {
		finished = true;
	}

	public final float getLevel() {
		return currentLevel;
	}
}
