/*
 * Checks the high-score table by reading HighScores' private static scores array, indexed as
 * table, row and value, after emptying record "hs" with a null save and building HighScores again.
 * Whole games ended with set coins, direct submitScore calls for ties and the cutoff, and raw
 * record bytes together cover how scores are stored and read back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Scores offered after a game, stored in record "hs" and read back; HighScores' insert rules. */
public class HighScoresTest {
   private static int[][][] table() throws Exception {
      return (int[][][]) Host.field(null, HighScores.class, "scores");
   }

   private static void playAndEndWith(final int coins) throws Exception {
      final GameLevel game = Host.startGame();
      Host.onEventThread(new Host.Action() {
         public void run() {
            GameLevel.coinsA = coins;
            game.state = 3;
         }
      });
      Host.waitForItem(33);
   }

   @Test
   public void finishedGamesAreOfferedAndReadBackInOrderAfterARestart() throws Exception {
      Host.start();
      GameCanvas.saveRecordNoCheck("hs", null);
      new HighScores();
      playAndEndWith(40);
      playAndEndWith(90);
      new HighScores();
      assertEquals(90, table()[0][0][0]);
      assertEquals(40, table()[0][1][0]);
      assertEquals(0, table()[0][2][0]);
   }

   @Test
   public void insertKeepsTiesBelowAndRefusesScoresUnderTheFifth() throws Exception {
      Host.start();
      GameCanvas.saveRecordNoCheck("hs", null);
      HighScores scores = new HighScores();
      int[] values = { 50, 40, 30, 20, 10 };
      for (int i = 0; i < values.length; i++) {
         scores.submitScore(0, new int[] { values[i] }, null);
      }
      assertEquals("a tie goes below the entry it ties", 4, scores.submitScore(0, new int[] { 30 }, null));
      assertEquals(30, table()[0][3][0]);
      assertEquals(20, table()[0][4][0]);
      // A score of 20 now ties the fifth row, and going below that row would leave the table, so
      // submitScore returns -1.
      assertEquals(-1, scores.submitScore(0, new int[] { 20 }, null));
   }

   @Test
   public void aMissingOrShortRecordGivesEmptyRows() throws Exception {
      Host.start();
      GameCanvas.saveRecordNoCheck("hs", null);
      new HighScores();
      assertEquals(0, table()[0][0][0]);
      // A record shorter than a full table still fills the first row and leaves the remaining rows
      // at zero.
      GameCanvas.saveRecordNoCheck("hs", new byte[] { 0, 0, 0, 70, 0, 0 });
      new HighScores();
      assertEquals(70, table()[0][0][0]);
      assertEquals(0, table()[0][1][0]);
   }
}
