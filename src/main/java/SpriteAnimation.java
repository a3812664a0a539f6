/*
 * Plays a timed animation built from frames, parts and tiles held in LevelLoader tables,
 * optionally together with a paired animation that runs beside it. setAnimation and play pick ids;
 * updateFrames loads their frame durations, chooses the paired animation and calls computeBounds
 * to get one box covering every frame of both. advance moves time forward and falls into loopAnim
 * after the last frame, while paint draws either animation through drawFrame and can report the
 * box to DirtyRenderer. Table lookups use a bank, either Resources.level or the shared bank 5, and
 * a tile variant from Resources.stage.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation
{
    /**
     * Current animation id; -1 means inactive, and paint and advance then do nothing.
     */
    public int curAnim;

    /**
     * Paired animation chosen in updateFrames and advanced in step with curAnim; -1 when there is
     * none.
     */
    public int nextAnim;

    /**
     * Animation started after curAnim's last frame; when it equals curAnim, the animation loops.
     */
    public int loopAnim;

    public int x;

    public int y;

    /**
     * minX to maxY are relative to x and y, covering every frame of curAnim and nextAnim as
     * computed by computeBounds.
     */
    public int minX;

    public int maxX;

    public int minY;

    public int maxY;

    /**
     * Per-frame durations in the same unit as the dt passed to advance.
     */
    public int[] frameDurations;

    public int[] nextFrameDurations;

    /**
     * Time spent in the current frame; paint draws nothing while it is negative.
     */
    public int frameTime;

    public int nextFrameTime;

    public int frameIndex;

    public int nextFrameIndex;

    public SpriteAnimation()
    {
        reset();
    }

    public final boolean isActive()
    {
        return curAnim != -1;
    }

    public final void reset()
    {
        loopAnim = curAnim = -1;
    }

    public final void play(int animId)
    {
        setAnimation(animId, animId);
    }

    // Animations beyond the current bank's table live in the shared bank 5.
    private static int getBank(int animId)
    {
        return animId < LevelLoader.frameDurations[Resources.level].length ? Resources.level : 5;
    }

    /**
     * Index into tileSwaps for tile substitution: bank 2, variant 3 gives 13; the shared bank
     * uses the variant alone.
     */
    private static int getFrameOffset(int animId)
    {
        return animId < LevelLoader.frameDurations[Resources.level].length ? Resources.level * 5 + Resources.stage :
                                                     Resources.stage;
    }

    private void updateFrames()
    {
        if (curAnim == -1)
        {
            return;
        }

        // A new animation always starts from its first frame with no elapsed time.
        frameTime = frameIndex = 0;
        frameDurations = LevelLoader.frameDurations[getBank(curAnim)][curAnim];

        // A duration table with no entries means no frames, so the sprite turns inactive and
        // setAnimation can fall back to loopAnim.
        if (frameDurations.length == 0)
        {
            curAnim = -1;

            return;
        }

        // Choose the animation that is drawn alongside the current one.
        switch (curAnim)
        {
            case 1:
            case 121:
            case 126:
            case 127:
            case 132:
            case 133:
            case 134:
            case 135:
            case 167:
            case 168:
            case 169:
            case 170:
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
            case 178:
            case 257:
            case 264:
            case 265:
            case 266:
            case 267:
            case 268:
            case 269:
            case 270:
            case 299:
            case 300:
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:
            case 306:
            case 309:
            case 310:
            case 313:
            case 314:
            case 347:

                nextAnim = -1;

                break;

            case 160:

                nextAnim = 65;

                break;

            default:

                // Ids 136 to 166 pair with animation 2 only while LevelData.showHints is set; ids 271
                // to 286 all pair with 108.
                if (curAnim >= 136 &&
                    curAnim < 167)
                {
                    nextAnim = LevelData.showHints ? 2 : -1;
                }
                else if (curAnim >= 271 &&
                         curAnim < 287)
                {
                    nextAnim = 108;
                }
                else
                {
                    // Other ids pair with the next id; for example, animation 50 is drawn with 51.
                    nextAnim = curAnim + 1;
                }

                break;
        }

        if (nextAnim != -1)
        {
            nextFrameTime = nextFrameIndex = 0;
            nextFrameDurations = LevelLoader.frameDurations[getBank(nextAnim)][nextAnim];

            // A paired animation without frames is dropped, so advance never indexes an empty
            // table.
            if (nextFrameDurations.length == 0)
            {
                nextAnim = -1;
            }
        }

        // Bounds depend on nextAnim, so they are computed only after it is settled.
        computeBounds();
    }

    public final void setAnimation(int animId, int loopId)
    {
        curAnim = animId;
        loopAnim = loopId;

        updateFrames();

        // If the requested animation has no frames, the loop id is tried at once.
        if (curAnim == -1 && loopAnim != -1)
        {
            curAnim = loopAnim;

            updateFrames();
        }
    }

    public static void drawFrame(Graphics g,
                                 int animId,
                                 int x,
                                 int y,
                                 int frameId)
    {
        if (animId == -1)
        {
            return;
        }

        // Bank and variant come from the global Resources state at call time, so the same id can
        // draw differently per level and stage.
        int bank        = getBank(animId);
        int frameOffset = getFrameOffset(animId);
        short[] offsets = LevelLoader.frameIds[bank][animId];

        // A frame index outside the animation's table draws nothing.
        if (frameId >= 0 &&
            frameId < offsets.length)
        {
            short frame = offsets[frameId];

            // Parts and tiles are walked from last to first, so earlier entries are painted later
            // and end up on top.
            for (int j = LevelLoader.frameParts[bank][frame].length - 1; j >= 0; j--)
            {
                short partId = LevelLoader.frameParts[bank][frame][j];
                short partX = LevelLoader.framePartX[bank][frame][j];
                short partY = LevelLoader.framePartY[bank][frame][j];

                for (int k = LevelLoader.partTiles[bank][partId].length - 1; k >= 0; k--)
                {
                    short tileId = LevelLoader.partTiles[bank][partId][k];
                    int   px     = x + partX + LevelLoader.partTileX[bank][partId][k];
                    int   py     = y + partY + LevelLoader.partTileY[bank][partId][k];
                    int   swaps;
                    int   swap;

                    // The variant may swap a tile for another and shift it; swapFrom must be sorted
                    // ascending for indexOf.
                    if ((swaps = LevelLoader.tileSwaps[bank][frameOffset]) != -1 &&
                        (swap = indexOf(LevelLoader.swapFrom[swaps], tileId)) != -1)
                    {
                        tileId = LevelLoader.swapTo[swaps][swap];
                        px += LevelLoader.swapX[swaps][swap];
                        py += LevelLoader.swapY[swaps][swap];
                    }

                    short tw = LevelLoader.tileWidths[tileId];
                    short th = LevelLoader.tileHeights[tileId];

                    // Ids below 1655 are images drawn from tileImages; higher ids are filled
                    // rectangles whose colour is taken from tileIds.
                    if (tileId < 1655)
                    {
                        Sprite sprite;

                        if ((sprite = LevelLoader.tileImages[tileId]) != null)
                        {
                            sprite.transform = LevelLoader.tileTransforms[tileId];
                            // Anchor 20 is TOP | LEFT in MIDP Graphics, so px and py give the
                            // tile's top-left corner.
                            sprite.drawRegion(g, 0, 0, sprite.width, sprite.height, px, py, 20);
                        }
                    }
                    else
                    {
                        g.setColor(LevelLoader.tileIds[tileId]);
                        g.fillRect(px, py, tw, th);
                    }
                }
            }
        }
    }

    public final int getWidth()
    {
        return maxX - minX;
    }

    public final int getHeight()
    {
        return maxY - minY;
    }

    public final void paint(Graphics g, boolean nextFrame, boolean showBounds)
    {
        if (curAnim == -1 || frameTime < 0)
        {
            return;
        }

        drawFrame(g,
                  nextFrame ? nextAnim        : curAnim,
                  x,
                  y,
                  nextFrame ? nextFrameIndex  : frameIndex);

        if (showBounds)
        {
            // Reports the full union box of both animations, not just the frame just drawn.
            DirtyRenderer.addDirtyRect(x + minX,
                                       y + minY,
                                       maxX - minX,
                                       maxY - minY);
        }
    }

    private void computeBounds()
    {
        if (curAnim == -1)
        {
            return;
        }

        // Starting from the extremes lets the first tile set all four edges.
        minX = minY = Integer.MAX_VALUE;
        maxX = maxY = Integer.MIN_VALUE;

        int count = nextAnim == -1 ? 1 : 2;

        for (int i = 0; i < count; i++)
        {
            int animId = i == 0 ? curAnim : nextAnim;
            int bank   = getBank(animId);
            int fo     = getFrameOffset(animId);
            int fc     = LevelLoader.frameDurations[bank][animId].length;

            for (int j = 0; j < fc; j++)
            {
                short frame = LevelLoader.frameIds[bank][animId][j];

                for (int k = LevelLoader.frameParts[bank][frame].length - 1; k >= 0; k--)
                {
                    short partId = LevelLoader.frameParts[bank][frame][k];
                    short partX = LevelLoader.framePartX[bank][frame][k];
                    short partY = LevelLoader.framePartY[bank][frame][k];

                    for (int l = LevelLoader.partTiles[bank][partId].length - 1; l >= 0; l--)
                    {
                        short tileId = LevelLoader.partTiles[bank][partId][l];
                        int   px     = partX + LevelLoader.partTileX[bank][partId][l];
                        int   py     = partY + LevelLoader.partTileY[bank][partId][l];
                        int   swaps;
                        int   swap;

                        if ((swaps = LevelLoader.tileSwaps[bank][fo]) != -1 &&
                            (swap = indexOf(LevelLoader.swapFrom[swaps], tileId)) != -1)
                        {
                            tileId = LevelLoader.swapTo[swaps][swap];
                            px += LevelLoader.swapX[swaps][swap];
                            py += LevelLoader.swapY[swaps][swap];
                        }

                        short tw = LevelLoader.tileWidths[tileId];
                        short th = LevelLoader.tileHeights[tileId];

                        minX = px < minX ? px : minX;
                        // The right and bottom edges use the tile's far side, px + tw and py + th,
                        // so width and height cover whole tiles.
                        maxX = px + tw < maxX ? maxX : px + tw;
                        minY = py < minY ? py : minY;
                        maxY = py + th < maxY ? maxY : py + th;
                    }
                }
            }
        }
    }

    private static int indexOf(short[] data, int target)
    {
        int low;
        int high;

        for (low = 0, high = data.length - 1; low <= high; )
        {
            // Binary search; + binds tighter than >>, so mid is (low + high) / 2.
            int mid = low + high >> 1;
            int val;

            if ((val = data[mid]) == target)
            {
                return mid;
            }
            else if (target < val)
            {
                high = mid - 1;
            }
            else if (target > val)
            {
                low = mid + 1;
            }
        }

        return -1;
    }

    public final void advance(int dt)
    {
        if (curAnim == -1)
        {
            return;
        }

        frameTime += dt;

        // Whole durations are consumed in a loop, so a large dt can skip several frames: with
        // durations {2, 3} and dt 6, time drops to 4 at frame 1, then to 1, and then wraps back to
        // frame 0 when looping.
        for (; frameTime >= frameDurations[frameIndex]; )
        {
            frameTime -= frameDurations[frameIndex];

            if (frameIndex < frameDurations.length - 1)
            {
                frameIndex++;
            }
            else if (loopAnim != curAnim)
            {
                // play resets timing and bounds, so time left over from the last frame is dropped.
                play(loopAnim);

                break;
            }
            else
            {
                frameIndex = 0;
            }
        }

        if (nextAnim != -1)
        {
            nextFrameTime += dt;

            // The paired animation always wraps around, whatever loopAnim holds.
            for (; nextFrameTime >= nextFrameDurations[nextFrameIndex]; )
            {
                nextFrameTime -= nextFrameDurations[nextFrameIndex];
                nextFrameIndex =
                        (nextFrameIndex + 1) % nextFrameDurations.length;
            }
        }
    }
}
