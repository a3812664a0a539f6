/*
 * Holds the player's progress as static state: current level, lives, score, the highest reachable
 * level, star bitmasks per row of levels, and extra counters. updateMaxLevel and collectStar move
 * unlock state forward, while isLevelOpen and isWorldUnlocked read it back through LevelDecoder's
 * mapping of a level to its row, row start and kind. load and save handle every field in one fixed
 * order, so a change to either must be mirrored in the other.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Progress
{
    public static boolean firstClearShown;

    public static int currentLevel;

    public static int lives;

    public static int score;

    public static boolean savedGame;

    public static boolean multiplierHintShown;

    /**
     * Bitmask of claimed ids; claimStarBit sets bit id, and ids above 31 wrap onto low bits
     * because int shifts use only the low five bits of the count.
     */
    public static int starBits;

    /**
     * Highest level index the player may enter; isLevelOpen rejects any level above it.
     */
    public static int maxLevel;

    /**
     * One bitmask per row of levels: bit i is set once the level at offset i from that row's start
     * has had its star collected.
     */
    public static int[] worldStars = new int[5];

    public static int[] extras = new int[12];

    /**
     * Clears the first-clear hint, the saved game and unlock state only; currentLevel, lives, score
     * and multiplierHintShown keep their values.
     */
    public static void resetProgress()
    {
        firstClearShown = false;
        savedGame = false;
        starBits = 0;
        maxLevel = 0;

        for (int i = 0; i < worldStars.length; i++)
        {
            worldStars[i] = 0;
        }

        for (int i = 0; i < extras.length; i++)
        {
            extras[i] = 0;
        }
    }

    public static boolean hasSavedGame()
    {
        return savedGame;
    }

    /**
     * Skips over following levels whose kind is 2 or more, so those become reachable too; maxLevel
     * never decreases.
     */
    public static void updateMaxLevel(int level)
    {
        // Example: finishing level 3 when level 4 has kind 2 and level 5 has kind 0 stops the loop
        // at 4, so maxLevel becomes at least 5.
        while (LevelDecoder.kindOf(level + 1) >= 2)
        {
            level++;
        }

        maxLevel = Math.max(level + 1, maxLevel);
    }

    public static boolean claimStarBit(int id)
    {
        // Returns true only the first time a given id is claimed.
        if ((starBits & 1 << id) == 0)
        {
            starBits |= 1 << id;

            return true;
        }

        return false;
    }

    public static boolean isFinalStage()
    {
        // True once maxLevel equals the start index of row 5, beyond the five rows tracked in
        // worldStars.
        return maxLevel == LevelDecoder.rowStart(5);
    }

    public static boolean isWorldUnlocked(int world)
    {
        // World 4 also needs at least 20 bits set across all five rows.
        if (world == 4 && countAllBits() < 20)
        {
            return false;
        }

        return maxLevel >= LevelDecoder.rowStart(world);
    }

    public static boolean isLevelOpen(int level)
    {
        // A level needs an entry in Resources.spriteIds and a nonzero sprite id there before any
        // unlock check applies.
        if (level >= Resources.spriteIds.length || Resources.spriteIds[level] == 0)
        {
            return false;
        }

        if (level > maxLevel)
        {
            return false;
        }

        // Kinds 2, 3 and 4 need 1, 3 and 5 stars in the level's own row; any other kind needs
        // none.
        int bits = countBits(LevelDecoder.rowOf(level));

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

    public static boolean hasStar(int level)
    {
        int world = LevelDecoder.rowOf(level);
        // Offset of the level within its row, used as the bit index in worldStars.
        int id = level - LevelDecoder.rowStart(world);

        return (worldStars[world] & 1 << id) != 0;
    }

    public static boolean collectStar(int level)
    {
        int world = LevelDecoder.rowOf(level);
        int id = level - LevelDecoder.rowStart(world);

        if ((worldStars[world] & 1 << id) == 0)
        {
            worldStars[world] |= 1 << id;

            int bits;

            // Returns true only when a new star brings the row to 1, 3 or 5, the counts that open
            // kind 2, 3 and 4 levels; a star already held returns false.
            if ((bits = countBits(world)) == 1 ||
                bits == 3 ||
                bits == 5)
            {
                return true;
            }
        }

        return false;
    }

    private static int countBits(int world)
    {
        int bits = 0;

        // Adds the low bit and shifts right until nothing is left; for example 0b10110 gives 3.
        for (int value = worldStars[world]; value > 0; value >>= 1)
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

    public static void load(DataInputStream in)
        throws IOException
    {
        firstClearShown = in.readBoolean();

        // currentLevel and lives take one unsigned byte each, so they load back in the range 0 to
        // 255.
        currentLevel = in.readUnsignedByte();
        lives = in.readUnsignedByte();
        score = in.readInt();
        savedGame = in.readBoolean();
        multiplierHintShown = in.readBoolean();
        starBits = in.readInt();
        maxLevel = in.readInt();

        // The array lengths are fixed, so the stream must hold exactly 5 and then 12 ints, in the
        // order save writes them.
        for (int i = 0; i < worldStars.length; i++)
        {
            worldStars[i] = in.readInt();
        }

        for (int i = 0; i < extras.length; i++)
        {
            extras[i] = in.readInt();
        }
    }

    public static void save(DataOutputStream out)
        throws IOException
    {
        out.writeBoolean(firstClearShown);

        // Only the low 8 bits are written, so a level of 256 loads back as 0.
        out.writeByte(currentLevel);
        out.writeByte(lives);
        out.writeInt(score);
        out.writeBoolean(savedGame);
        out.writeBoolean(multiplierHintShown);
        out.writeInt(starBits);
        out.writeInt(maxLevel);

        for (int i = 0; i < worldStars.length; i++)
        {
            out.writeInt(worldStars[i]);
        }

        for (int i = 0; i < extras.length; i++)
        {
            out.writeInt(extras[i]);
        }
    }
}
