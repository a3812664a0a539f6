import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Static game progress shared by the whole game, persisted by save and load in one fixed field
 * order.
 */
public final class Progress
{
    public static boolean soundOn;

    public static int stage;

    public static int difficulty;

    public static int score;

    public static boolean gameOver;

    public static boolean vibrateOn;

    public static int starBits;

    public static int maxStage;

    public static int[] stageStars = new int[5];

    public static int[] extras = new int[12];

    /**
     * Clears settings and unlock state only; stage, difficulty, score and vibrateOn keep their
     * values.
     */
    public static void resetProgress()
    {
        soundOn = false;
        gameOver = false;
        starBits = 0;
        maxStage = 0;

        for (int i = 0; i < stageStars.length; i++)
        {
            stageStars[i] = 0;
        }

        for (int i = 0; i < extras.length; i++)
        {
            extras[i] = 0;
        }
    }

    public static boolean isGameOver()
    {
        return gameOver ? true : false;
    }

    /**
     * Skips over following levels whose kind is 2 or more, so those become reachable too; maxStage
     * never decreases.
     */
    public static void updateMaxStage(int level)
    {
        while (LevelDecoder.kindOf(level + 1) >= 2)
        {
            level++;
        }

        maxStage = Math.max(level + 1, maxStage);
    }

    /**
     * Returns true only the first time an id is claimed. Java masks the shift to 5 bits, so id 32
     * reuses the bit of id 0.
     */
    public static boolean claimStarBit(int id)
    {
        if ((starBits & 1 << id) == 0)
        {
            starBits |= 1 << id;

            return true;
        }

        return false;
    }

    public static boolean isFinalStage()
    {
        return maxStage == LevelDecoder.rowStart(5) ? true : false;
    }

    public static boolean isStageUnlocked(int level)
    {
        // Level 4 also needs at least 20 bits set across all five rows.
        if (level == 4 && countAllBits() < 20)
        {
            return false;
        }

        return maxStage >= LevelDecoder.rowStart(level) ? true : false;
    }

    public static boolean isStageOpen(int level)
    {
        if (level >= Resources.spriteIds.length || Resources.spriteIds[level] == 0)
        {
            return false;
        }

        if (level > maxStage)
        {
            return false;
        }

        int bits = countBits(LevelDecoder.rowOf(level));

        // Kinds 2, 3 and 4 need 1, 3 and 5 collected bits in the level's row; other kinds need
        // none.
        switch (LevelDecoder.kindOf(level))
        {
            case 2:

                if (bits < 1)
                {
                    return false;
                }

                break;

            case 3:

                if (bits < 3)
                {
                    return false;
                }

                break;

            case 4:

                if (bits < 5)
                {
                    return false;
                }

                break;
        }

        return true;
    }

    public static boolean isBitSet(int level)
    {
        int kind = LevelDecoder.rowOf(level);
        int id = level - LevelDecoder.rowStart(kind);

        return (stageStars[kind] & 1 << id) != 0 ? true : false;
    }

    /**
     * Returns true only when a new bit brings its row to 1, 3 or 5, the counts that open kinds 2,
     * 3 and 4.
     */
    public static boolean collectItem(int level)
    {
        int kind = LevelDecoder.rowOf(level);
        int id = level - LevelDecoder.rowStart(kind);

        if ((stageStars[kind] & 1 << id) == 0)
        {
            stageStars[kind] |= 1 << id;

            int bits;

            if ((bits = countBits(kind)) == 1 ||
                bits == 3 ||
                bits == 5)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts set bits in one row, e.g. 0b1011 gives 3.
     */
    private static int countBits(int kind)
    {
        int bits = 0;

        for (int value = stageStars[kind]; value > 0; value >>= 1)
        {
            bits += value & 0x01;
        }

        return bits;
    }

    private static int countAllBits()
    {
        int bits = 0;

        for (int i = 0; i < 5; i++)
        {
            bits += countBits(i);
        }

        return bits;
    }

    /**
     * Must read fields in exactly the order save writes them. The record is 85 bytes: 9 for the
     * flags and bytes, 8 for two ints, then 20 and 48 for the arrays.
     */
    public static void load(DataInputStream in)
        throws IOException
    {
        soundOn = in.readBoolean();

        stage = in.readUnsignedByte();
        difficulty = in.readUnsignedByte();
        score = in.readInt();
        gameOver = in.readBoolean();
        vibrateOn = in.readBoolean();
        starBits = in.readInt();
        maxStage = in.readInt();

        for (int i = 0; i < stageStars.length; i++)
        {
            stageStars[i] = in.readInt();
        }

        for (int i = 0; i < extras.length; i++)
        {
            extras[i] = in.readInt();
        }
    }

    public static void save(DataOutputStream out)
        throws IOException
    {
        out.writeBoolean(soundOn);

        // Only the low 8 bits are written, so a stage of 256 loads back as 0.
        out.writeByte(stage);
        out.writeByte(difficulty);
        out.writeInt(score);
        out.writeBoolean(gameOver);
        out.writeBoolean(vibrateOn);
        out.writeInt(starBits);
        out.writeInt(maxStage);

        for (int i = 0; i < stageStars.length; i++)
        {
            out.writeInt(stageStars[i]);
        }

        for (int i = 0; i < extras.length; i++)
        {
            out.writeInt(extras[i]);
        }
    }
}
