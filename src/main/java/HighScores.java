/*
 * Keeps a five-entry high-score table per category in the static `scores` array, stores it as a
 * record named "hs" and shows it through two `View` menus: a category list and a single table. The
 * constructor sizes the table from the category texts and loads the saved record. `submitScore`
 * ranks a new result and saves at once. `handleCommand` picks the starting view, `handleInput`
 * builds menus lazily, switches views and passes each region `View` reports to `applyResult`,
 * which returns 1 when the screen should close. All of this coordination runs through the small
 * `state` array.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class HighScores
{
  /**
   * Set only when `handleCommand` receives command 1; while it is true, backing out of the table
   * view closes the screen instead of returning to the category list.
   */
  private boolean fireKey;
  /**
   * Indexed [category][row][column]. Rows 0 to 4 are the ranked table, highest first. Row 5 only
   * catches the entry pushed off the bottom by `insertScore` and is neither saved nor shown. Being
   * static, it is shared by every instance.
   */
  private static int[][][] scores;
  /**
   * Slots: 0 category count, 1 ints per entry, 2 selected category, 3 current view index (0 list,
   * 1 table, -7 leave), 4 rank from the last `submitScore`.
   */
  private static int[] state;
  private static String[][]            labels;
  /**
   * Indexed by the current view; holds the view that the back action moves to, where -7 means
   * close the screen.
   */
  private int[]       returnStates;
  
  /**
   * Slot 0 is the category list, created only when there is more than one category; slot 1 is the
   * score table.
   */
  private View[]           menus;
  private View                 menu;
  
  
  public HighScores()
  {
    // `state` has to exist before `loadScores` runs, because the load loops read the category and
    // column counts from slots 0 and 1.
    state = new int[5];
    
    String[][] texts = GameMidlet.getInstance().loadTexts();
    
    state[0] = texts.length;
    state[1] = 1;
    
    // Six rows per category, not five, so that `insertScore` can shift row 4 down without going
    // out of bounds.
    scores = new int[state[0]][6][state[1]];
    
    loadScores();
  }
  
  public int submitScore(int category, int[] result, String name)
  {
    state[2] = category;
    
    // Returns 1 to 5 for a new place in the table, or -1 when the result does not beat the current
    // fifth entry.
    state[4] = insertScore(category, result, name);
    
    return state[4];
  }
  
  public boolean handleCommand(int commandId)
  {
    // With command 1, or with only one category, the table view opens directly; otherwise the
    // category list comes first.
    fireKey = commandId == 1;
    
    if (fireKey || state[0] == 1)
    {
      state[3] = 1;
    }
    else
    {
      state[3] = 0;
    }
    
    // Returns true for any command other than 1 and 2.
    return commandId != 2 && commandId != 1;
  }
  
  public int handleInput(int elapsed)
  {
    GameMidlet.suppressFrameReport();
    
    int status = 0;
    
    // `menus` is null on the first call and again after `applyResult` closes the screen, so the
    // views are rebuilt each time the screen is reopened.
    if (menus == null)
    {
      loadMenus();
    }
    
    // A change in `state[3]` is noticed by comparing references; the first pass after a switch
    // only prepares the new view, and input is read from the next call.
    if (menu != menus[state[3]])
    {
      menu = menus[state[3]];
      
      if (state[3] == 1)
      {
        // When the table was reached directly, back closes the screen (-7); otherwise back returns
        // to the category list (view 0).
        if (fireKey || state[0] <= 1)
        {
          returnStates[1] = -7;
        }
        else
        {
          returnStates[1] = 0;
        }
        
        menu.addButton(labels[state[2]][0], null, 1);
        
        String text = "";
        
        // Builds ranks 1 to 5 from `state[2]`, with a literal backslash-n sequence between lines
        // and none after the fifth.
        for (int i = 1; i <= 5; i++)
        {
          text = text + formatEntry(state[2], i);
          
          if (i < 5)
          {
            text = text + "\\n";
          }
        }
        
        menu.addSprite(0, 1, text, null, -1);
        
        menu.moveTo(GameCanvas.screenWidth(), GameCanvas.screenHeight());
      }
      
      menu.refresh();
    }
    else
    {
      // `getRegion` returns null while nothing has been chosen, so `status` stays 0.
      int[] region = menu.getRegion(elapsed);
      
      if (region != null)
      {
        status = applyResult(region);
      }
    }
    
    return status;
  }
  
  public void paint(Graphics g)
  {
    if (menu != null)
    {
      menu.draw(g, 0, 0);
    }
  }
  
  public void onKey(int key, int eventType)
  {
    if (menu != null)
    {
      menu.setState(key, eventType);
    }
  }
  
  private int insertScore(int category, int[] entry, String name)
  {
    // Starts one past the last place and drops by one for each stored row the new score beats,
    // which leaves its final 1-based rank.
    int rank = 6;
    
    // A new array, so the stored row never aliases the caller's `entry`.
    int[] copy = new int[1];
    for (int col = 0; col < entry.length; col++)
    {
      copy[col] = entry[col];
    }
    
    // A tie with the fifth entry does not get in, because only strictly greater scores rank.
    if (copy[0] <= scores[category][4][0])
    {
      return -1;
    }
    
    // Walks upward, moving each beaten row down one slot. For example, with [90,70,50,30,10] and
    // 60, rows 4, 3 and 2 move down and `rank` falls to 3. At row 1 (70), `copy` goes into row 2
    // and the loop ends. Beating row 0 places the score at the top with rank 1.
    for (int row = 4; row >= 0; row--)
    {
      if (copy[0] > scores[category][row][0])
      {
        scores[category][row + 1] = scores[category][row];
        
        rank--;
        
        if (row == 0)
        {
          scores[category][row] = copy;
          
          break;
        }
      }
      
      if (copy[0] <= scores[category][row][0])
      {
        scores[category][row + 1] = copy;
        
        break;
      }
    }
    
    // Saves after every accepted score, so the record always matches the table in memory.
    saveScores();
    
    return rank;
  }
  
  private String formatEntry(int category, int rank)
  {
    String text = rank + ". ";
    
    for (int col = 0; col < 1; col++)
    {
      // Each column is turned into display text by `getText`, using the category, column index and
      // stored value.
      text = text + GameMidlet.getInstance().getText(category, col, scores[state[2]][rank - 1][col]);
      
      if (rank != 0)
      {
        text = text + " ";
      }
    }
    
    return text;
  }
  
  
  private void saveScores()
  {
    try
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      // Writes `state[0]` × 5 × `state[1]` ints in category, row, column order; row 5 is skipped.
      // `loadScores` reads them back in the same order.
      for (int table = 0; table < state[0]; table++)
      {
        for (int row = 0; row < 5; row++)
        {
          for (int col = 0; col < state[1]; col++)
          {
            out.writeInt(scores[table][row][col]);
          }
        }
      }
      
      // Any exception here is swallowed, so a failed save leaves the table in memory as it was.
      GameCanvas.saveRecordNoCheck("hs", buffer.toByteArray());

      out.close();
      out = null;
      
      buffer.close();
      buffer = null;
    }
    catch (Exception e)
    {
    }
  }
  
  private void loadScores()
  {
    try
    {
      byte[] b = GameCanvas.readRecord("hs");
      
      // With no record, every entry stays at the zero it was given when the constructor created
      // the array.
      if (b != null)
      {
        ByteArrayInputStream input = new ByteArrayInputStream(b);
        DataInputStream dataIn = new DataInputStream(input);

        for (int table = 0; table < state[0]; table++)
        {
          for (int row = 0; row < 5; row++)
          {
            for (int col = 0; col < state[1]; col++)
            {
              // If the record is shorter than expected, `readInt` throws and the catch leaves the
              // unread entries as they were.
              scores[table][row][col] = dataIn.readInt();
            }
          }
        }
        
        dataIn.close();
        dataIn = null;
        
        input.close();
        input = null;
      }
    }
    catch (Exception e)
    {
    }
  }
  
  private int applyResult(int[] result)
  {
    int status = 0;
    
    // A result of (0, 5) is the back action; it moves to the view listed in `returnStates`.
    if (result[0] == 0)
    {
      if (result[1] == 5)
      {
        state[3] = returnStates[state[3]];

        if (state[3] == -7)
        {
          // Dropping both references makes the next `handleInput` call rebuild the menus from
          // scratch.
          status = 1;
          
          menu = null;
          menus = null;
        }
      }
    }
    else if (result[0] == 1 && state[3] == 0)
    {
      // A category chosen in the list becomes the one shown, and the view switches to the table.
      state[2] = result[1];
      
      state[3] = 1;
    }
    
    return status;
  }
  
  
  public void clearScores()
  {
    // Clears only rows 0 to 4, then saves so the stored record is cleared as well.
    for (int table = 0; table < state[0]; table++)
    {
      for (int row = 0; row < 5; row++)
      {
        for (int col = 0; col < state[1]; col++)
        {
          scores[table][row][col] = 0;
        }
      }
    }
    
    saveScores();
  }
  
  public void loadMenus()
  {
    labels = GameMidlet.getInstance().loadTexts();
    
    menus = new View[2];
    returnStates = new int[2];
    
    // With a single category the list view is never built and `menus[0]` stays null;
    // `handleCommand` then always selects view 1.
    if (state[0] != 1)
    {
      menus[0] = GameMidlet.getInstance().createCanvas();
      
      // Backing out of the category list closes the screen.
      returnStates[0] = -7;
      
      menus[0].setLayout(0, state[0], 0);
      
      menus[0].addButton(GameCanvas.decodeString(48), null, 1);
      
      for (int i = 0; i < state[0]; i++)
      {
        // Each category label is added with its own index as the id, which `applyResult` later
        // reads from `result[1]` as the chosen category.
        menus[0].addSprite(i, 0, labels[i][0], null, i);
      }
      
      menus[0].setSize(0, 0);
      menus[0].setSize(5, 1);
      
      menus[0].moveTo(GameCanvas.screenWidth(), GameCanvas.screenHeight());
    }
    
    menus[1] = GameMidlet.getInstance().createCanvas();
    
    menus[1].setLayout(1, 1, 0);
    
    menus[1].setSize(5, 1);
  }
  
  public String getTitle()
  {
    return GameCanvas.decodeString(48);
  }
}
