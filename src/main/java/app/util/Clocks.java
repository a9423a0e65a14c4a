/*
 * Supplies time sources behind one Clock interface. SystemClock is a shared, lazily created
 * instance that uses the real clock and thread sleep. FakeClock instances keep a time that is set
 * by hand or moved forward by reads, for code that must control time.
 */
package app.util;

public abstract class Clocks {
    private static SystemClock systemClock;

    public static FakeClock createFakeClock() {
        return new FakeClock();
    }

    public static SystemClock getSystemClock() {
        // The single SystemClock is made on first request and reused after that.
        if (systemClock == null) {
            systemClock = new SystemClock();
        }
        return systemClock;
    }

    public interface Clock {
        long getCurrentTimeMillis();

        void sleep(int i);
    }

    public static class SystemClock implements Clock {
        @Override // app.util.Clocks.Clock
        public long getCurrentTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override // app.util.Clocks.Clock
        public void sleep(int i) {
            // An interrupt ends the sleep early; it is printed and the thread's interrupt flag
            // is set again.
            try {
                Thread.sleep(i);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    public static class FakeClock implements Clock {
        private boolean autoAdvance = false;
        private volatile long currentTime = System.currentTimeMillis();

        public synchronized void setCurrentTime(long j) {
            this.currentTime = j;
        }

        public void enableAutoAdvance() {
            this.autoAdvance = true;
        }

        @Override // app.util.Clocks.Clock
        public synchronized long getCurrentTimeMillis() {
            // With auto-advance on, each read moves time forward by one: from 1000, reads return
            // 1001, then 1002.
            if (this.autoAdvance) {
                this.currentTime++;
            }
            return this.currentTime;
        }

        @Override // app.util.Clocks.Clock
        public void sleep(int i) {
            // Busy-waits in 1 ms steps until the fake time reaches its value at the call plus i.
            // It returns only once another thread moves currentTime forward, through
            // setCurrentTime or through auto-advancing reads.
            long j = this.currentTime + i;
            while (this.currentTime < j) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
