/*
 * Estimates how long a counted job has left from its average rate since construction, and formats
 * durations as m:ss or h:mm:ss. Construct it when the job starts with the total, then call
 * getSecondsRemaining or getTimeRemaining repeatedly with the amount done so far; the smoothed
 * estimate carries over between calls.
 */
package info.fathom.disco.containers;

public class TimeRemaining {

    int totalAmount;
    long startTime;
    double secondsRemaining;

    public TimeRemaining(int totalAmount) {
        this.totalAmount = totalAmount;
        this.startTime = System.currentTimeMillis();
    }

    public int getSecondsRemaining(int currentAmount) {
        double elapsed = System.currentTimeMillis() - startTime;

        if (elapsed == 0 || currentAmount == 0) {
            return 0;
        }

        // Rate is units per millisecond: 25 of 100 done after 5000 ms gives 0.005, so the 75 left
        // take 15000 ms, or 15 s.
        double rate = currentAmount / elapsed;
        double remaining = (totalAmount - currentAmount) / rate;
        double newSeconds = remaining / 1000.0;

        // Zero marks an unseeded average, so the first estimate is taken whole and later ones move
        // it a tenth of the way.
        if (secondsRemaining == 0) {
            secondsRemaining = newSeconds;
        } else {
            secondsRemaining = (0.9 * secondsRemaining) + (0.1 * newSeconds);
        }

        return (int) Math.ceil(secondsRemaining);
    }

    public String getTimeRemaining(int currentAmount) {
        int seconds = getSecondsRemaining(currentAmount);
        return formatTime(seconds);
    }

    public String getTimeElapsed() {
        long millis = System.currentTimeMillis() - startTime;
        return formatTime((int) (millis / 1000));
    }

    /**
     * For example, 3725 s gives "1:02:05" and 125 s gives "2:05".
     */
    public static String formatTime(int seconds) {
        int minutes = seconds / 60;
        seconds -= (minutes * 60);

        int hours = minutes / 60;
        minutes -= (hours * 60);

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format("%d:%02d", minutes, seconds);
    }

}
