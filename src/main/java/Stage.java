// The stage that FigureRenderer draws: its camera, its scenery and its actors
public final class Stage {
    public Camera camera;

    // Index into the per-stage tables of RenderTables
    public int stageIndex;

    // At drawListOffset, the number of scenery entries, then their entry numbers
    public short[] drawList;
    /**
     * The start leaves this at 0: {3, 0, 1, 2} is a count of 3, then entries 0, 1 and 2.
     */
    public int drawListOffset;

    // Seven shorts per scenery entry: figure index, x, y, z, then a forward axis where 16384 is 1.0
    public short[] sceneryEntries;

    // First figure slot of the scenery figures
    public int figureBase;

    // Pairs in draw order, the actor index second
    public int actorCount;
    /**
     * Pair i holds the i-th actor drawn at actorOrder[2 * i + 1], for i below actorCount.
     */
    public short[] actorOrder;

    // In mode 1 hidden actors are not drawn
    public int mode;
    public Actor[] actors;
}
