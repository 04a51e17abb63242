/*
 * Checks ScoreRecord alone, without the MIDlet: goals from levels, scoring of a turn, the time
 * limit and its formatting, how each mode ranks two records, and the byte form. Each test builds
 * its own records from a mode and variant, so nothing is shared between them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Scoring, levels, time and comparison of game records. */
public class ScoreRecordTest
{
    @Test
    public void classicScoresLinesTimesLevelAndChainAndCountsThemOffTheGoal()
    {
        ScoreRecord record = new ScoreRecord(0, 0);
        record.advanceTo(3);
        assertEquals(3, record.level);
        // Levels 1 to 3 add goals of 5, 10 and 15, giving 30.
        assertEquals(5 + 10 + 15, record.goal);
        record.startTurn();
        record.scoreClears(2);
        record.scoreClears(1);
        // The two clears within one turn add up to 120 in combo before endTurn.
        assertEquals(60 + 30 + 30, record.combo);
        record.endTurn();
        // endTurn moves the combo into the score and closes the turn.
        assertEquals(120, record.score);
        assertEquals(2, record.totalLines);
        // The goal falls by 4 from 30 to 26 while totalLines rises by only 2.
        assertEquals(30 - 2 - 2, record.goal);
        assertFalse(record.turnOpen);

        ScoreRecord bombs = new ScoreRecord(2, 0);
        bombs.startTurn();
        bombs.scoreClears(4);
        bombs.endTurn();
        // The same clear earns no score in mode 2.
        assertEquals(0, bombs.score);
    }

    @Test
    public void levelsSetEachModesGoal()
    {
        ScoreRecord cascade = new ScoreRecord(1, 0);
        cascade.advanceLevel();
        assertEquals(0, cascade.goal);
        ScoreRecord bombs = new ScoreRecord(2, 1);
        bombs.advanceTo(10);
        // Level 10 in mode 2 variant 1 gives a goal of 21.
        assertEquals(21, bombs.goal);
        bombs.advanceTo(4);
        // advanceTo never lowers the level: asking for 4 after 10 leaves it at 10.
        assertEquals(10, bombs.level);
    }

    @Test
    public void onlyClassicChallengeRunsOutOfTimeAfterThreeMinutes()
    {
        ScoreRecord record = new ScoreRecord(0, 1);
        record.playTime = 179990;
        assertFalse(record.isTimeUp());
        // With true, true the time counts down from three minutes: 180000 minus 179990 leaves 10
        // ms, shown as 00:00.01.
        assertEquals("00:00.01", record.formatTime(true, true));
        record.playTime = 180000;
        assertTrue(record.isTimeUp());
        ScoreRecord bombs = new ScoreRecord(2, 1);
        bombs.playTime = 200000;
        assertFalse(bombs.isTimeUp());
        bombs.playTime = 3600000L + 75230;
        // 3600000 plus 75230 ms is 1 hour, 1 minute and 15.23 seconds; the second flag adds or
        // drops the hundredths.
        assertEquals("1:01:15.23", bombs.formatTime(false, true));
        assertEquals("1:01:15", bombs.formatTime(false, false));
    }

    @Test
    public void comparisonFollowsEachModesRule()
    {
        ScoreRecord high = new ScoreRecord(0, 0), low = new ScoreRecord(0, 0);
        high.score = 10;
        assertTrue(high.isBetterThan(low));
        assertFalse(low.isBetterThan(high));
        // A mode 0 record does not beat a record of the other variant, even with the higher score.
        assertFalse(high.isBetterThan(new ScoreRecord(0, 1)));

        ScoreRecord fast = new ScoreRecord(1, 1), slow = new ScoreRecord(1, 1);
        fast.playTime = 1000;
        slow.playTime = 2000;
        slow.levelFinished = true;
        // In mode 1 a finished level beats an unfinished one, even with a longer time; between two
        // finished records the shorter time wins.
        assertFalse(fast.isBetterThan(slow));
        fast.levelFinished = true;
        assertTrue(fast.isBetterThan(slow));
        assertTrue(fast.isBetterThan(new ScoreRecord(1, 1)));

        ScoreRecord top = new ScoreRecord(2, 0), other = new ScoreRecord(2, 0);
        top.level = other.level = 15;
        top.playTime = 9000;
        other.playTime = 1000;
        top.levelFinished = true;
        // In mode 2 at the same level a finished record wins despite its longer time, and a higher
        // level wins even when unfinished.
        assertTrue(top.isBetterThan(other));
        other.level = 14;
        top.levelFinished = false;
        assertTrue(top.isBetterThan(other));
    }

    @Test
    public void recordSurvivesItsThirteenByteForm()
    {
        ScoreRecord record = new ScoreRecord(2, 1);
        record.level = 12;
        record.totalLines = 300;
        record.score = 123456;
        record.playTime = 98765;
        // The 13 bytes written at offset 2 fill the 15-byte buffer exactly.
        byte[] data = new byte[15];
        record.writeTo(data, 2);
        ScoreRecord back = ScoreRecord.readFrom(data, 2);
        assertEquals(2, back.mode);
        assertEquals(1, back.variant);
        assertEquals(12, back.level);
        assertEquals(300, back.totalLines);
        assertEquals(123456, back.score);
        assertEquals(98765, back.playTime);
    }
}
