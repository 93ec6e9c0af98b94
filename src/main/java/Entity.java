/**
 * Dữ liệu có bộ đếm ngược thời gian
 * 
 */

public final class Entity
{
    String title;
    String subtitle;

    byte kind;

    int value;
    short amount;
    byte mode;
    byte stage = 0;
    boolean paused = false;
    /** Bộ đếm thời gian đang hoạt động */
    boolean timerActive;

    boolean finished;

    /** Tổng thời gian đếm ngược (đơn vị 1/10 giây) */
    int remainingTotal;
    /** Thời điểm bắt đầu (đơn vị 1/10 giây) */
    int startIndex;
    byte[] indices = null;

    int lastIndex = -1;

    int endIndex = -1;

    String[] texts = null;

    byte[] codes = null;

    String[] labels = null;

    short[][] table = null;

    byte slot = -1;

    String[] names = null;

    short[] widths = null;

    short[] heights = null;

    String[] hints = null;

    /**
     * Creates names, widths, heights and hints with one length, so index i describes the same
     * entry in all four; any earlier contents are replaced.
     */
    public final void allocate(byte size)
    {
        names = new String[size];
        widths = new short[size];
        heights = new short[size];
        hints = new String[size];
    }

    /**
     * Turns the time left into HH:MM:SS from a clock given in tenths of a second. It returns an
     * empty string when timerActive is false, and "00:00:00" once less than one second remains.
     */
    public final String formatTime(int totalTenthSeconds)
    {
        String time = "";
        int remaining = 0;

        // Nếu bộ đếm ở trạng thái hoạt động
        if (timerActive)
        {
            // Elapsed time is the clock minus startIndex; when the clock is below startIndex, as
            // after a counter wraps, Integer.MAX_VALUE is added to that difference.
            if (totalTenthSeconds >= startIndex)
                remaining = remainingTotal - (totalTenthSeconds - startIndex);
            else
                remaining = remainingTotal - ((totalTenthSeconds - startIndex) + Integer.MAX_VALUE);

            // Còn ít nhất 1 giây
            if (remaining >= 10)
            {
                // Example: 37250 tenths gives hours 37250 / 36000 = 1, minutes 1250 / 600 = 2 and
                // seconds 50 / 10 = 5, shown as "01:02:05"; hours above 99 print with more digits.
                int hours = remaining / 36000;
                int minutes = (remaining - hours * 36000) / 600;
                int seconds = (remaining - hours * 36000 - minutes * 600) / 10;
                if (hours >= 10)
                    time += (hours + ":");
                else
                    time += ("0" + hours + ":");
                if (minutes >= 10)
                    time += (minutes + ":");
                else
                    time += ("0" + minutes + ":");
                if (seconds >= 10)
                    time += seconds;
                else
                    time += ("0" + seconds);
            }
            else
            {
                time = "00:00:00";
            }
        }
        return time;
    }

    /**
     * Uses the same remaining-time computation as formatTime, scaled from tenths to milliseconds
     * (×100). Results are multiples of 100, so -1 only means the timer is inactive; after expiry
     * the value goes negative.
     */
    public final int remainingMillis(int totalTenthSeconds)
    {
        int remaining = -1;
        // Nếu bộ đếm ở trạng thái hoạt động
        if (timerActive)
        {
            int time = 0;
            if (totalTenthSeconds >= startIndex)
                time = remainingTotal - (totalTenthSeconds - startIndex);
            else
                time = remainingTotal - ((totalTenthSeconds - startIndex) + Integer.MAX_VALUE);
            remaining = time * 100;
        }
        return remaining;
    }

    /**
     * Drops the array and string references only; table, the counters, flags and timer fields keep
     * their values.
     */
    public final void reset()
    {
        indices = null;
        texts = null;
        title = null;
        subtitle = null;
        names = null;
        widths = null;
        heights = null;
        hints = null;
        labels = null;
        codes = null;
    }

}
