/**
 * Tracks one game's score state and stores it as a 13-byte record. A turn calls startTurn(), then
 * scoreClears() for each clear, then endTurn(), which moves the turn's combo into score and its
 * chain count into totalLines. advanceTo() and advanceLevel() raise the level and set its goal by
 * mode. isTimeUp() and formatTime() measure playTime against a 180-second limit, and
 * isBetterThan() ranks two records of the same mode and variant.
 */
public final class ScoreRecord
{
    public int combo;
    public boolean turnOpen;
    public int chainCount;
    public int mode;
    public int variant;
    public int score;
    public int level;
    public int totalLines;
    public long playTime;
    public boolean levelFinished;
    public int fillColor;
    public int goal;
    
    public ScoreRecord(final int mode, final int variant) {
        this.mode = mode;
        this.variant = variant;
        this.score = 0;
        this.level = 0;
        this.goal = 0;
        this.totalLines = 0;
        this.playTime = 0L;
        this.levelFinished = false;
        this.turnOpen = false;
        this.combo = 0;
        this.chainCount = 0;
        this.fillColor = 0;
    }
    
    public final void startTurn() {
        this.turnOpen = true;
        this.combo = 0;
        this.chainCount = 0;
        this.fillColor = 0;
    }
    
    /**
     * Scores only in mode 0: points = lines * 10 * level * (1 + chainCount). Example: 2 lines at
     * level 3 with chainCount 1 give 60 + 60 = 120. This always returns false.
     */
    public final boolean scoreClears(final int lines) {
        int points = 0;
        if (this.mode == 0) {
            final int base = lines * 10 * this.level;
            points = base + base * this.chainCount;
            // The goal drops by lines × (1 + chainCount) before the chain grows; 2 lines with
            // chainCount 1 take 4 off the goal.
            this.goal -= lines + lines * this.chainCount;
            if (lines > 0) {
                ++this.chainCount;
            }
        }
        this.combo += points;
        return false;
    }
    
    public final void endTurn() {
        this.score += this.combo;
        // chainCount grows only in mode 0, so in other modes totalLines does not grow here.
        this.totalLines += this.chainCount;
        if (this.mode == 0) {
            this.goal -= this.fillColor;
        }
        this.turnOpen = false;
    }
    
    public final boolean isTimeUp() {
        // Only variant 1 in mode 0 has the 180,000 ms limit.
        return this.variant == 1 && this.mode == 0 && 180000L - this.playTime <= 0L ;
    }
    
    public final String formatTime(final boolean countdown, final boolean withHundredths) {
        final boolean useRemaining = countdown;
        long time = this.playTime;
        // Countdown shows the time left of the 180 seconds, clamped at 0. Example: 3,723,450 ms
        // with hundredths gives 1 hour, 2 minutes, 3 seconds and 45 hundredths, shown as
        // "1:02:03.45". Hours are not zero-padded and appear only when nonzero.
        if (useRemaining) {
            time = 180000L - this.playTime;
        }
        if (time < 0L) {
            time = 0L;
        }
        final long msPerHour = 3600000L;
        final long hours = time / msPerHour;
        final long belowHour = time - hours * msPerHour;
        final long msPerMinute = 60000L;
        long minutes = belowHour / msPerMinute;
        long belowMinute = belowHour - minutes * msPerMinute;
        final long msPerSecond = 1000L;
        long seconds = belowMinute / msPerSecond;
        long hundredths = (belowMinute - seconds * msPerSecond) / 10L;
        return (hours > 0L ? ("" + hours + ":") : "") + ((minutes < 10L) ? ("0" + minutes) : ("" + minutes)) + ":" + ((seconds < 10L) ? ("0" + seconds) : ("" + seconds)) + (withHundredths ? ("." + ((hundredths < 10L) ? ("0" + hundredths) : ("" + hundredths))) : "");
    }
    
    public final void advanceTo(final int target) {
        if (this.level >= target) {
            return;
        }
        // Advancing one level at a time applies each level's goal change. Example: mode 0
        // going from 1 to 3 adds 10 + 15.
        while (this.level < target) {
            this.advanceLevel();
        }
    }
    
    public final void advanceLevel() {
        ++this.level;
        // Mode 0 adds level × 5 to the goal, mode 2 sets it to 2 × level + 1, and mode 1 sets it
        // to 0.
        switch (this.mode) {
            case 0: {
                this.goal += this.level * 5;
                break;
            }
            case 2: {
                this.goal = this.level * 2 + 1;
                break;
            }
            case 1: {
                this.goal = 0;
                break;
            }
        }
    }
    
    public final boolean isBetterThan(final ScoreRecord scoreRecord) {
        if (this.mode != scoreRecord.mode || this.variant != scoreRecord.variant) {
            return false;
        }
        // For modes 1 and 2 in variant 1, only a finished run that is faster (or compared with one
        // with no time) wins. Otherwise the higher level wins. At level 15, a finished run beats
        // an unfinished one or a slower finished one. At any other equal level, the faster time
        // wins.
        switch (this.mode) {
            case 2:
            case 1: {
                if (this.variant == 1) {
                    return (this.levelFinished && (this.playTime < scoreRecord.playTime || scoreRecord.playTime == 0L)) || false;
                }
                if (this.level > scoreRecord.level) {
                    return true;
                }
                if (this.level == 15) {
                    return (this.levelFinished && !scoreRecord.levelFinished) || (this.levelFinished && (this.playTime < scoreRecord.playTime || scoreRecord.playTime == 0L)) || false;
                }
                return (this.level == scoreRecord.level && (this.playTime < scoreRecord.playTime || scoreRecord.playTime == 0L)) || false;
            }
            case 0: {
                return this.score > scoreRecord.score;
            }
            default: {
                return false;
            }
        }
    }
    
    public final void writeTo(final byte[] array, int offset) {
        // Layout is mode, variant and level as one byte each, then totalLines as a short, then
        // score and playTime as ints, 13 bytes in all. Wider values are truncated to fit.
        array[offset++] = (byte)this.mode;
        array[offset++] = (byte)this.variant;
        array[offset++] = (byte)this.level;
        ByteUtil.writeShort(array, offset, (short)this.totalLines);
        offset += 2;
        ByteUtil.writeInt(array, offset, this.score);
        offset += 4;
        ByteUtil.writeInt(array, offset, (int)this.playTime);
    }
    
    public static final ScoreRecord readFrom(final byte[] array, int offset) {
        // Fewer than 13 bytes left logs and returns null. The single bytes read back signed, so a
        // stored 200 comes back as -56.
        if (array.length - offset < 13) {
            TetrisMania.log("Not enough bytes: @" + offset + "/" + array.length);
            return null;
        }
        final ScoreRecord scoreRecord = new ScoreRecord(0, 0);
        scoreRecord.mode = array[offset++];
        scoreRecord.variant = array[offset++];
        scoreRecord.level = array[offset++];
        scoreRecord.totalLines = ByteUtil.readShort(array, offset);
        offset += 2;
        scoreRecord.score = ByteUtil.readInt(array, offset);
        scoreRecord.playTime = ByteUtil.readInt(array, offset + 4);
        return scoreRecord;
    }
}
