/**
 * Public-field record with a count, capacity, paired int tables and item arrays; indexTable,
 * dataTable, lookup and codes are static and shared.
 */
public class RecordTable {
   public int count;
   public int capacity;
   public int[][] tableA;
   public int[][] tableB;
   public Object[] itemsA;
   public Object[] itemsB;
   public static int[][] indexTable;
   public static Object[][] dataTable;
   public static int[][] lookup;
   public static int[] codes;
   public Object[][] entries;
}
