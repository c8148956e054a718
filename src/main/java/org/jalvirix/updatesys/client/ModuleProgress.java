/*
 * Tracks the progress of a multi-step task as one overall value that only the steps move forward.
 * Each call to setStepVolume starts a new step at the current value and gives it a fraction of the
 * range still left up to 1. setStepValue maps a 0..1 fraction of that step onto the overall value
 * and passes the result on to any forwarder instances. While locked, the setters do nothing. Speed
 * and ETA are measured from the time the current step started.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.utils.Time;

public class ModuleProgress {

    private double value;

    private double stepVolume;

    private double startValue;

    private boolean indeterminated;

    public boolean isIndeterminated() {
        return indeterminated;
    }

    private long starttime;

    /**
     * When true, setStepVolume is ignored, so the current step range stays fixed.
     */
    private boolean stepVolumeLocked = false;

    /**
     * When true, setStepValue, setStepVolume, setIndeterminated and setStepID return without
     * changing anything.
     */
    private boolean locked           = false;

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    private double stepValue = 0;

    private Object stepID;

    /**
     * Each instance here receives this instance's overall value as its own step value, and
     * receives the same step ID.
     */
    private ModuleProgress[] forwarder;

    public ModuleProgress() {
        this.reset();
    }

    public ModuleProgress(ModuleProgress... forwarder) {
        this.forwarder = forwarder;
    }

    public void fillStep() {
        this.setStepValue(1.0);
    }

    public double getValue() {
        // -1 signals indeterminate progress instead of a real value.
        return (this.indeterminated == true) ? -1 : this.value;
    }

    public void reset() {
        this.setIndeterminated(false);
        this.startValue = 0;
        this.stepVolume = 0;
        this.starttime = Time.systemIndependentCurrentJVMTimeMillis();
        this.setStepValue(0.0d);
    }

    public void setIndeterminated(boolean b) {
        if (this.isLocked()) return;
        this.indeterminated = b;
    }

    public void setStepValue(double v) {
        if (this.isLocked()) return;
        // Fractions above 1 are capped at 1, so a step cannot go past its end.
        v = Math.min(v, 1);
        this.stepValue = v;
        this.setIndeterminated(false);
        // Example: startValue 0.4 and stepVolume 0.5 give pre 0.3, so a fraction of 0.5 gives an
        // overall value of 0.55.
        final double pre = (1d - this.startValue) * this.stepVolume / 1.0d;
        this.value = this.startValue + pre * v;
        if (this.forwarder != null) {
            for (final ModuleProgress mp : this.forwarder) {
                mp.setStepValue(this.value);
            }
        }
    }

    private double calculateValue(double stepValue, double startValue, double stepVolume) {
        stepValue = Math.min(stepValue, 1);
        final double pre = (1d - startValue) * stepVolume / 1.0d;
        return startValue + pre * stepValue;
    }

    public double getStepValue() {
        return this.stepValue;
    }

    public void setStepValue(long value, long total) {
        if (this.isLocked()) return;
        // The pair is converted to a double fraction; total 0 gives Infinity, which is capped to
        // 1, or NaN when value is also 0.
        this.setStepValue((double) value / total);
    }

    public long getEta() {
        final double speed = this.getSpeed();
        if (speed <= 0) return -1;
        // The step ends at startValue + (1 - startValue) * stepVolume; the distance from the
        // current value to that end, divided by value per second, gives seconds.
        final double vol = this.startValue + (1 - this.startValue) * this.stepVolume - this.value;
        return (long) (vol / speed);
    }

    public double getSpeed() {
        final long ms = Time.systemIndependentCurrentJVMTimeMillis() - this.starttime;
        // The gain since the step started, per second; elapsed 0 ms makes this double division
        // give Infinity or NaN.
        return ((this.value - this.startValue) * 1000.0d) / ms;
    }

    public void setStepVolume(double stepVolume) {
        if (this.isLocked()) return;
        if (this.isStepVolumeLocked()) return;
        this.starttime = Time.systemIndependentCurrentJVMTimeMillis();
        this.setIndeterminated(false);
        this.stepVolume = stepVolume;
        // Rebases the step on the current value, so the new step takes its share of only the range
        // still left.
        this.startValue = this.value;
        this.setStepValue(0.0d);
    }

    public void setStartValue(double startValue) {
        this.startValue = startValue;
    }

    public void setStepVolumeLocked(boolean b) {
        this.stepVolumeLocked = b;

    }

    public boolean isStepVolumeLocked() {
        return this.stepVolumeLocked;
    }

    public void setStepID(Object stepIdentifier) {
        if (this.isLocked()) return;
        this.stepID = stepIdentifier;
        if (this.forwarder != null) {
            for (final ModuleProgress mp : this.forwarder) {
                mp.setStepID(stepIdentifier);
            }
        }
    }

    public Object getStepID() {
        return this.stepID;
    }

}
