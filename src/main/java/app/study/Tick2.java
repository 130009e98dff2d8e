/*
 * Holds one price bar (open, high, low, close, volume and time) in which Long.MAX_VALUE marks a
 * field not yet received. Fields are filled one at a time by setField or combined from another
 * partial bar by mergeFrom, and isComplete reports when all four prices are present.
 */
package app.study;

import text.StringUtils;
import utils.Copyable;
import utils.Logger;

public class Tick2 implements Copyable {
    public static final Logger LOG = new Logger("35=w TickData: ");

    public long open;
    public long close;
    public long high;
    public long low;
    public long volume;
    public long time;
    public String tickType;

    public Tick2() {
        this.high = this.low = this.close = this.open = this.volume = this.time = Long.MAX_VALUE;
        tickType = null;
    }
    public Tick2(long high) {
        // Every field is unset except high, which comes from the argument, and low, which is
        // forced to 0.
        this.low = this.close = this.open = this.volume = this.time = Long.MAX_VALUE;
        tickType = null;
        this.high = high;
        this.low = 0;
    }
    public Tick2(Tick2 tick) {
        this.high = this.low = this.close = this.open = this.volume = this.time = Long.MAX_VALUE;
        tickType = null;
        // mergeFrom never copies time, so it is assigned separately afterwards; tickType is not
        // copied at all.
        mergeFrom( tick);
        time = tick.time;
    }

    public static long orDefault(long defaultValue, long value) {
        return value != Long.MAX_VALUE ? value : defaultValue;
    }

    public long getClose() {
        return close;
    }

    @Override
    public Tick2 copy() {
        return new Tick2(this);
    }

    public boolean isComplete() {
        return open != Long.MAX_VALUE && close != Long.MAX_VALUE && high != Long.MAX_VALUE && low != Long.MAX_VALUE;
    }

    public long getHigh() {
        return high;
    }

    /**
     * A time of -1 or any non-empty tickType marks the bar as final.
     */
    public boolean isFinalStatus() {
        return StringUtils.isNotEmpty( tickType) || time == -1;
    }

    public long getLow() {
        return low;
    }

    public void mergeFrom(Tick2 tick1) {
        // An incoming field overwrites only when set: a current open of 5 with an incoming
        // MAX_VALUE stays 5, while an incoming close of 7 replaces any current close.
        open = orDefault( open, tick1.getOpen());
        close = orDefault( close, tick1.getClose());
        high = orDefault( high, tick1.getHigh());
        low = orDefault( low, tick1.getLow());
        volume = orDefault( volume, tick1.getVolume());
        // Time is never merged; a clash between two set, differing times is only logged, and the
        // merge still goes ahead.
        if( tick1.getTime() != Long.MAX_VALUE && time != Long.MAX_VALUE && tick1.getTime() != time) {
            LOG.err("Attempt to merge different ticks! current time:"+ time +" incoming:"+tick1.getTime());
        }
    }

    public long getOpen() {
        return open;
    }

    /**
     * The tickType argument only selects the field and leaves the tickType field unchanged;
     * unknown codes are ignored.
     */
    public void setField(String tickType, long value) {
        if( "%o".equals(tickType)) {
            open = value;
        } else if( "%c".equals(tickType)) {
            close = value;
        } else if( "%h".equals(tickType)) {
            high = value;
        } else if( "%l".equals(tickType)) {
            low = value;
        } else if( "%v".equals(tickType)) {
            volume = value;
        } else if( "%t".equals(tickType)) {
            time = value;
        }
    }

    public long getTime() {
        return time;
    }

    /** The bar's time as a date. */
    public java.util.Date getDate() {
        // With time unset, this yields a date at Long.MAX_VALUE milliseconds, so check hasTime
        // first.
        return new java.util.Date(time);
    }

    public boolean hasTime() {
        return time != -1 && time != Long.MAX_VALUE;
    }

    public long getVolume() {
        return volume;
    }

    @Override
    public String toString() {
        return "Tick: open="+ open +" close="+ close +" high="+ high +" low="+ low +" vol="+ volume +" time="+ time;
    }
}
