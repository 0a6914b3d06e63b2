/*
 * Holds four nine-cell arrangements of x and y positions, plus sets of cell indices that pick
 * which of those nine cells to use for a given count.
 */
package game;

public interface LayoutTables {
    int[][] xOffsets = new int[][]{
        {11, 24, 37, 11, 25, 37, 11, 24, 37},
        {8, 20, 31, 13, 25, 36, 17, 29, 40},
        {6, 15, 24, 15, 24, 34, 24, 34, 42},
        {9, 13, 18, 20, 24, 29, 32, 36, 41}};

    /**
     * Entry yOffsets[r][i] pairs with xOffsets[r][i], so row r and column i together give one
     * cell's position.
     */
    int[][] yOffsets = new int[][]{
        {11, 11, 11, 24, 25, 24, 37, 37, 37},
        {18, 13, 8, 30, 25, 20, 42, 37, 32},
        {24, 14, 5, 33, 24, 14, 42, 33, 24},
        {32, 20, 8, 37, 25, 13, 42, 30, 18}};

    // indices into the nine-cell offset tables, one set per count of 1 to 6
    int[][] cellIndexSets = new int[][]{
        {4}, {0, 8}, {0, 4, 8}, {0, 2, 6, 8}, {0, 2, 4, 6, 8}, {0, 2, 3, 5, 6, 8}};
}
