import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game played through DCChivo and Config from the main menu, then the rules GameLevel's play rests
 * on, on a level loaded through its own steps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
   private static boolean anyShot() {
      for (int i = 0; i < Player2.bullets.length; i++) {
         for (int j = 0; j < Player2.bullets[i].length; j++) {
            if (Player2.bullets[i][j] != null && Player2.bullets[i][j].isRunning()) {
               return true;
            }
         }
      }
      return false;
   }

   @Test
   public void aGameRunsFromTheMenuToGameOverAndBack() throws Exception {
      Host.start();
      Host.waitForItem(0);
      Host.press('8');
      Host.press('5');
      Host.waitForItem(15);
      Host.press('5');
      Host.waitForItem(32);
      final GameLevel game = Host.closeIntro();

      Host.waitFor(new Host.Condition() {
         public boolean holds() {
            return anyShot();
         }
      }, 5000);
      Host.hold('4', 600);
      assertTrue("the world turns under the player", GameLevel.scrollX != 0);
      Host.waitFor(new Host.Condition() {
         public boolean holds() {
            for (int i = 0; i < game.enemies.length; i++) {
               if (game.enemies[i] != null && game.enemies[i].isInPlay() && game.enemies[i].startY != -999) {
                  return true;
               }
            }
            return false;
         }
      }, 10000);

      GameCanvas.saveRecordNoCheck("hs", null);
      new HighScores();
      GameLevel.coinsA = 7;
      loseAndWaitForTheBoard(game);
      assertEquals("lives are refilled for the next game", 3, GameLevel.livesLeft);
      assertEquals(7, ((int[][][]) Host.field(null, HighScores.class, "scores"))[0][0][0]);
      Host.press(-11);
      Host.waitForItem(15);
      assertFalse(Host.errors(), Host.errors().contains("Exception"));
   }

   /** Ends the game in play: no lives left with the player out; closes its dialog up to the board. */
   private static void loseAndWaitForTheBoard(final GameLevel game) throws Exception {
      Host.onEventThread(new Host.Action() {
         public void run() {
            GameLevel.livesLeft = -1;
            game.ball.state = 7;
         }
      });
      Host.waitFor(new Host.Condition() {
         public boolean holds() throws Exception {
            if (Host.current() == 32) {
               Host.press('5');
            }
            return Host.current() == 33;
         }
      }, 10000);
      Host.waitForItem(33);
   }

   @Test
   public void bATwoPlayerGameScoresOnceAndItsBoardLeadsToTheMainMenu() throws Exception {
      Host.start();
      if (Host.current() != 0) {
         Host.act(1, 0);
      }
      GameCanvas.saveRecordNoCheck("hs", null);
      new HighScores();
      Host.act(4, 23);
      Host.act(10, 32);
      final GameLevel game = Host.closeIntro();
      Host.onEventThread(new Host.Action() {
         public void run() {
            GameLevel.livesLeft = 1;
         }
      });
      Host.act(11, 9);
      Host.act(33, 32);
      assertEquals("a two-player restart has the lives of a two-player start", 2, GameLevel.livesLeft);
      Host.closeIntro();

      Host.onEventThread(new Host.Action() {
         public void run() {
            GameLevel.coinsB = 1;
            GameLevel.levelDone = true;
            game.state = 2;
         }
      });
      Host.waitFor(new Host.Condition() {
         public boolean holds() {
            return GameLevel.stageA == 1;
         }
      }, 10000);
      Host.waitForItem(32);
      loseAndWaitForTheBoard(Host.closeIntro());
      int[][][] scores = (int[][][]) Host.field(null, HighScores.class, "scores");
      assertEquals(1, scores[0][0][0]);
      assertEquals("the cleared round added no entry", 0, scores[0][1][0]);

      Host.press(-11);
      Host.waitForItem(0);
      final int first = Host.menu().getSelectedIndex();
      Host.press('8');
      Host.waitFor(new Host.Condition() {
         public boolean holds() throws Exception {
            return Host.menu().getSelectedIndex() != first;
         }
      }, 5000);
      assertFalse(Host.errors(), Host.errors().contains("Exception"));
   }

   @Test
   public void cARestartHasTheLivesOfANewOnePlayerGame() throws Exception {
      Host.start();
      Host.startGame();
      GameLevel.livesLeft = 1;
      Host.act(11, 9);
      Host.act(33, 32);
      assertEquals(3, GameLevel.livesLeft);
      Host.act(1, 0);
   }

   @Test
   public void dropsShotsAndBombsKeepTheirSlots() throws Exception {
      Host.start();
      GameLevel game = level(0);

      // A drop that falls out below the play area gives its slot to the other one, which goes on.
      Wheel out = new Wheel(65591, 1, 50);
      Wheel falling = new Wheel(65591, 1, 50);
      out.startY = 10000;
      game.drops[0] = out;
      game.drops[1] = falling;
      GameLevel.dropCount = 2;
      game.updateDrops(10);
      assertEquals(1, GameLevel.dropCount);
      assertTrue(game.drops[0] == falling && falling.startY != -999);

      // A volley keeps moving with the shot count it was fired with after the count drops.
      GameLevel.maxBullets = 3;
      int row = Player2.groupCount;
      game.ball.state = 8;
      game.ball.update(10);
      GameLevel.maxBullets = 1;
      int timer = Player2.bullets[row][2].timer;
      Player2.shiftProjectiles(10);
      assertEquals(timer + 10, Player2.bullets[row][2].timer);

      // A bomb bought with more than 100 coins.
      GameLevel.coinsA = 101;
      game.ball.state = 9;
      game.ball.update(10);
      assertEquals(100, GameLevel.coinsA);
      assertTrue(Player2.bombs[99][0] != null);

      // Cosine between an eighth and a quarter turn: cos(pi/3) is a half, 32768.
      assertTrue(Math.abs(GameCanvas.fixedCos(68629) - 32768) < 300);

      // A fitted message panel is centred on its fitted height.
      Object[] panel = new Object[4];
      Sprite.initMessage(panel, 168, -1, 1, -1, 13, null);
      int[] box = (int[]) panel[1];
      assertEquals(GameCanvas.screenHeight() - box[1] >> 1, box[2]);

      // A copy plays as many times as the sprite it copies.
      Sprite sprite = AnimationPool.createAnimation(65591);
      sprite.setSequence(0, 3, true);
      assertEquals(3, ((Integer) Host.field(sprite.duplicate(), Sprite.class, "loopMode")).intValue());
   }

   /** A level loaded through GameLevel's own load steps, off the menu machine. */
   private static GameLevel level(int number) throws Exception {
      Config.twoPlayer = false;
      Config.currentLevel = number;
      GameLevel game = new GameLevel(Config.primaryStyle, Config.secondaryStyle, Config.defaultStyle);
      AnimationPool.loadChunk(4, 0);
      for (int i = 0; i < game.getLoadStepCount(); i++) {
         game.startState(i);
      }
      return game;
   }

   @Test
   public void collisionsSpawningAndTheEndsOfALevel() throws Exception {
      Host.start();
      Host.waitForItem(0);
      GameLevel game = level(0);

      // Collisions: spans centred on startX; only the second's startY against the first's depth.
      Mover a = new Mover();
      Mover b = new Mover();
      a.startX = 100;
      a.startY = 100;
      a.width = 20;
      a.depth = 20;
      b.startX = 115;
      b.startY = 109;
      b.width = 20;
      assertTrue(game.collides(a, b));
      b.startY = 110;
      assertFalse(game.collides(a, b));
      b.startY = 100;
      b.startX = 120;
      assertFalse(game.collides(a, b));
      b.startX = 100;
      b.state = 2;
      assertFalse("an inactive one never collides", game.collides(a, b));

      // Spawning: a level holds one slot per single code and per entry of each formation code.
      int slots = 0;
      for (int j = 0; j < GameCanvas.levelSpawns[0].length; j++) {
         int code = GameCanvas.levelSpawns[0][j];
         slots += code < 100 ? 1 : game.enemyFrames(code).length;
      }
      assertEquals(slots, game.enemies.length);
      assertEquals(game.countEnemies(0), game.buildEnemies(0, slots).length);

      // Game over: no lives left with the player out.
      GameLevel.livesLeft = -1;
      game.ball.state = 7;
      game.checkWinLose();
      assertEquals(3, GameLevel.livesLeft);
      assertFalse(game.levelCleared);

      // Level end: every enemy out of play clears it, records stars and unlocks the next level.
      game = level(0);
      GameLevel.livesLeft = 3;
      game.hud.value = 5;
      for (int i = 0; i < game.enemies.length; i++) {
         if (game.enemies[i] != null) {
            game.enemies[i].state = 6;
         }
      }
      Config.levelStatus[1] = 2;
      game.checkWinLose();
      assertTrue(game.levelCleared);
      assertEquals("clear, lives and a full bar give three stars", 3, GameLevel.bestStars[0]);
      assertEquals("the queued cleared state opens its dialog", 0, game.advanceFrame(20));
      assertEquals(2, game.state);
      GameLevel.dialog = null;
      assertEquals("the closed dialog ends the level", 2, game.advanceFrame(20));
      assertEquals(0, Config.levelStatus[1]);
      Host.act(9, 15);
      new Config((DCChivo) GameMidlet.getInstance(), Config.primaryStyle, Config.secondaryStyle, Config.defaultStyle);
      assertEquals("still unlocked at a new start", 0, Config.levelStatus[1]);
   }
}
