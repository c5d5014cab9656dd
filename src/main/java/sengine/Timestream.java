/*
 * Holds a fixed process interval together with render timing values and a multiplier, and exposes
 * the timing values through final getters. The copy constructor copies all six fields from another
 * timestream.
 */
package sengine;

public class Timestream {
	public final float fixedProcessInterval;

	float renderDeltaTime = 0f;
	float renderTime = 0f;

	float lastProcessTime = 0f;
	float r = 0f;
	public float multiplier = 1f;

	public Timestream(float fixedProcessInterval) {
		this.fixedProcessInterval = fixedProcessInterval;
	}

	public Timestream(Timestream copyOf) {
		this.fixedProcessInterval = copyOf.fixedProcessInterval;
		this.renderDeltaTime = copyOf.renderDeltaTime;
		this.renderTime = copyOf.renderTime;
		this.lastProcessTime = copyOf.lastProcessTime;
		this.r = copyOf.r;
		this.multiplier = copyOf.multiplier;
	}

	public final float getR() {
		return r;
	}

	public final float getRenderDeltaTime() {
		return renderDeltaTime;
	}

	public final float getRenderTime() {
		return renderTime;
	}
}
