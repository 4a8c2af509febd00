/*
 * Switches sound and language on the settings screen (item 4) and checks the "settings" record
 * they are saved to. It then rebuilds Config, as a new start would, to read the values back. Other
 * checks cover the reset confirmation that rewrites "gamedata", the silence at volume 0, and the
 * count of language files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Sound, language and reset in the settings screens, saved and read back as at a new start. */
public class SettingsTest {
   @Test
   public void soundAndLanguageAreSwitchedSavedAndRestoredAtStart() throws Exception {
      Host.start();
      // The shared MIDlet may already be on item 4, and acting again would wait for an item that
      // is already current.
      if (Host.current() != 4) {
         Host.act(19, 4);
      }
      assertEquals(0, GameCanvas.getMusicVolume());
      Host.press('6');
      Host.waitFor(new Host.Condition() {
         public boolean holds() {
            return GameCanvas.getMusicVolume() == 3;
         }
      }, 5000);

      // Pressing 8 moves down to the language row, and 6 switches it from language 0 to language
      // 1.
      Host.press('8');
      Host.press('6');
      Host.waitFor(new Host.Condition() {
         public boolean holds() {
            return GameCanvas.getLanguage() == 1;
         }
      }, 10000);
      // The language changes before the menu is rebuilt, so the test also waits for the title's
      // first line to be the second language's text.
      Host.waitFor(new Host.Condition() {
         public boolean holds() throws Exception {
            return Host.menu() != null && "Ajustes".equals(((String[]) Host.field(Host.menu(), ScrollMenu.class, "titleLines"))[0]);
         }
      }, 10000);
      assertEquals("the second language file's title", GameCanvas.decodeString(13), "Ajustes");

      // The "settings" record holds a boolean, then the volume as an int, then the language as an
      // int.
      DataBuffer saved = GameCanvas.readDataByName("settings");
      saved.readBoolean();
      assertEquals(3, saved.readInt());
      assertEquals(1, saved.readInt());

      // The statics are zeroed first, so a volume of 3 and a language of 1 afterwards can only
      // have come from the saved record that Config's constructor reads.
      GameCanvas.setMusicVolume(0);
      GameCanvas.setLanguage(0);
      new Config((DCChivo) GameMidlet.getInstance(), Config.primaryStyle, Config.secondaryStyle, Config.defaultStyle);
      assertEquals(3, GameCanvas.getMusicVolume());
      assertEquals(1, GameCanvas.getLanguage());
      assertFalse(Host.errors(), Host.errors().contains("Exception"));
   }

   @Test
   public void resetEmptiesSavedProgressAfterItsConfirmation() throws Exception {
      Host.start();
      if (Host.current() != 4) {
         Host.act(19, 4);
      }
      // Level 2's status is set to 0 and "gamedata" to a single zero byte, so the values checked
      // after the reset come from the reset itself.
      Config.levelStatus[1] = 0;
      GameCanvas.saveRecord("gamedata", new byte[] { 0 }, 1);
      // Action 24 opens the reset confirmation (item 11). Pressing 5 confirms it and returns to
      // settings.
      Host.act(24, 11);
      Host.press('5');
      Host.waitForItem(4);
      assertEquals(2, Config.levelStatus[1]);
      // The record is read as a byte, an int, an int that must be 0, and then level 2's status.
      DataBuffer saved = GameCanvas.readDataByName("gamedata");
      saved.readByte();
      saved.readInt();
      assertEquals(0, saved.readInt());
      assertEquals("level 2 is locked again on disk", 2, saved.readInt());
   }

   @Test
   public void volumeZeroPlaysNothingAndLanguagesAreCountedWithoutGaps() throws Exception {
      Host.start();
      GameCanvas.setMusicVolume(0);
      // At volume 0, playTrack creates no player at all.
      GameCanvas.playTrack(65537, -1);
      assertNull(Host.field(null, GameCanvas.class, "currentPlayer"));
      GameCanvas.setMusicVolume(3);
      GameCanvas.playTrack(65537, -1);
      Player track = (Player) Host.field(null, GameCanvas.class, "currentPlayer");
      GameCanvas.setMusicVolume(2);
      assertTrue("a new volume keeps the track", track.getState() != Player.CLOSED);
      // Stopped here so the track does not keep playing into later tests in this JVM.
      GameCanvas.stopCurrentTrack();
      assertEquals("l0_0 and l1_0 exist, l2_0 does not", 2, GameCanvas.getLanguageTable().length);
      assertTrue(GameCanvas.getLanguageTable()[1][0].length() > 0);
   }
}
