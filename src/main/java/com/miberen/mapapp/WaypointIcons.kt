/*
 * Builds and draws map marker icons for waypoint and track types. WaypointType ties each type to a
 * numeric code and, for some types, a text keyword, and getIconByCode turns a code into a MapIcon.
 * That step picks the drawable, the anchor and whether a ring or a rounded background is painted
 * behind it, and keeps the result in a per-instance cache. draw and drawByCode fetch that icon and
 * call MapIcon.draw, which wraps all canvas changes in save/restore so the caller's canvas is left
 * as it was. The companion lists group the types by IconCategory.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.WaypointIcons.WaypointType.*
import core.AppRes
import core.DimenRes
import geo.PointF2
import ui.Colors
import ui.Drawables

/**
 * Handling of drawing waypoint icons for map use.
 *
 * @param ctx The context to work.
 */
class WaypointIcons(private val ctx: Context) {

    /**
     * Type of any kind of waypoint.
     * If adding values, also add the value to one of the category lists below!
     */
    enum class WaypointType(val code: Int, val keyword: String? = null) {
        /**
         * Codes are the numeric identity of a type and must stay unique, because fromCode and
         * getIconByCode both return the first match. Keywords are lowercase and comma-separated
         * with no spaces, so the input "pin, blue" does not match "pin,blue".
         */
        WAYPOINT_BLUE(0, "pin,blue"),
        WAYPOINT_GREEN(1, "pin,green"),
        WAYPOINT_RED(2, "pin,red"),
        WAYPOINT_ORANGE(3, "pin,orange"),
        WAYPOINT_YELLOW(4, "pin,yellow"),
        SMALL_CIRCLE_BLUE(5, "circle,blue"),
        SMALL_CIRCLE_GREEN(6, "circle,green"),
        SMALL_CIRCLE_RED(7, "circle,red"),
        SMALL_CIRCLE_ORANGE(8, "circle,orange"),
        SMALL_CIRCLE_YELLOW(9, "circle,yellow"),
        /**
         * Codes 10 to 19 are not assigned to any entry, so fromCode returns null for them and
         * getIconByCode throws.
         */
        WAYPOINT_CAMPGROUND(20),
        WAYPOINT_ATTRACTION(21),
        WAYPOINT_FOOD(22),
        WAYPOINT_SLEEP(23),
        WAYPOINT_MOBILE_HOME(24),
        WAYPOINT_HIKING_HUT(25),
        WAYPOINT_SLEEPING_HUT(26),
        WAYPOINT_EXTINGUISHER(27),
        WAYPOINT_FISHING(28),
        WAYPOINT_SWIMMING(29),
        WAYPOINT_HOME(30, "home"),
        WAYPOINT_BEACH(31, "beach"),
        WAYPOINT_DRINK(32),
        WAYPOINT_CAR(33, "car"),
        WAYPOINT_EV_STATION(34),
        /**
         * These entries use a different naming style from the ones above, but they behave the same
         * way: only code and keyword are used by the lookups.
         */
        WaypointWoodAxe(35, "axe"),
        WaypointTechService(36),
        WaypointCaravan(37),
        WaypointSnowMobile(38),
        WaypointHiking(39, "hiking"),
        WaypointAnimalDog(40, "dog"),
        WaypointAnimalFox(41, "fox"),
        WaypointAnimalRabbit(42, "rabbit"),
        WaypointAnimalDeer(43, "deer"),
        WaypointAnimalBirdOfPrey(44),
        WaypointAnimalPig(45, "pig"),
        WaypointAnimalBear(46, "bear"),
        /**
         * The codes of Horse, Bat and Spider (52 to 54) come after the codes of the entries below
         * them. Declaration order sets the enum ordinal and the order of entries, not the code.
         */
        WaypointAnimalHorse(52, "horse"),
        WaypointAnimalBat(53, "bat"),
        WaypointAnimalSpider(54, "spider"),
        WaypointQuestionMark(47),
        WaypointExclamationMark(48),
        WaypointCheckedMark(49),
        WaypointXMark(50, "x"),
        WaypointNoTransit(51),
        /**
         * Track types use codes from 100 upward and have no keyword, so fromKeyword never returns
         * them.
         */
        TrackStart(100),
        TrackEnd(101),
        TrackSegmentStart(102),
        TrackSegmentEnd(103);

        companion object {
            /**
             * Does a linear scan over entries and returns null for any code not declared, for
             * example 10 or 99. There is no fallback type.
             */
            fun fromCode(code: Int): WaypointType? {
                for (t in entries) {
                    if (t.code == code) {
                        return t
                    }
                }
                return null
            }

            /**
             * Lowercases and trims the input before comparing, so " Pin,Blue " gives
             * WAYPOINT_BLUE. Entries with a null keyword never match because key is never null. A
             * blank or unknown name returns null.
             */
            fun fromKeyword(name: String): WaypointType? {
                val key = name.lowercase().trim()
                for(wpt in entries) {
                    if (wpt.keyword == key) {
                        return wpt
                    }
                }

                return null
            }
        }
    }

    companion object {

        /**
         * getTypes returns this exact list, so the order here, not the code order, is the order
         * callers see. Each enum entry appears in exactly one of the two lists.
         */
        private val waypointTypes = listOf(
            WAYPOINT_BLUE,
            WAYPOINT_GREEN,
            WAYPOINT_RED,
            WAYPOINT_ORANGE,
            WAYPOINT_YELLOW,
            SMALL_CIRCLE_BLUE,
            SMALL_CIRCLE_GREEN,
            SMALL_CIRCLE_RED,
            SMALL_CIRCLE_ORANGE,
            SMALL_CIRCLE_YELLOW,
            WAYPOINT_ATTRACTION,
            WAYPOINT_CAMPGROUND,
            WAYPOINT_FOOD,
            WAYPOINT_MOBILE_HOME,
            WAYPOINT_SLEEP,
            WAYPOINT_HIKING_HUT,
            WAYPOINT_SLEEPING_HUT,
            WAYPOINT_EXTINGUISHER,
            WAYPOINT_FISHING,
            WAYPOINT_SWIMMING,
            WaypointTechService,
            WaypointWoodAxe,
            WaypointSnowMobile,
            WaypointHiking,
            WaypointCaravan,
            WAYPOINT_BEACH,
            WAYPOINT_DRINK,
            WAYPOINT_HOME,
            WAYPOINT_CAR,
            WAYPOINT_EV_STATION,
            WaypointAnimalDog,
            WaypointAnimalFox,
            WaypointAnimalRabbit,
            WaypointAnimalDeer,
            WaypointAnimalBirdOfPrey,
            WaypointAnimalPig,
            WaypointAnimalBear,
            WaypointAnimalHorse,
            WaypointAnimalBat,
            WaypointAnimalSpider,
            WaypointNoTransit,
            WaypointXMark,
            WaypointQuestionMark,
            WaypointExclamationMark,
            WaypointCheckedMark
        )

        /**
         * These are the markers for track start, track end and segment boundaries. They are kept
         * apart from the waypoint choices through IconCategory.Track.
         */
        private val trackTypes = listOf(
            TrackStart,
            TrackEnd,
            TrackSegmentStart,
            TrackSegmentEnd
        )

        /**
         * The when covers every IconCategory without an else, so adding a category fails to
         * compile until it is mapped here. The shared list instances are returned directly.
         */
        fun getTypes(cat: IconCategory): List<WaypointType> {
            return when (cat) {
                IconCategory.Waypoint -> waypointTypes
                IconCategory.Track -> trackTypes
            }
        }
    }

    /**
     * An icon to use on the map for marking a place. Can be a standard drawable or a compound icon with a canvas.
     */
    class MapIcon(
        ctx: Context,
        val type: Int,
        val drawableRes: Int,
        val anchorX: Float = .5f,
        val anchorY: Float = .5f,
        private val ringed: Boolean = false,
        private val backed: Boolean = false
    ) {
        /**
         * Set only by init, and only for ringed or backed icons; it stays null otherwise. The ring
         * path in draw changes its color on every call, so one Paint is shared by all draws of
         * this icon.
         */
        private var paint: Paint? = null
        /**
         * The !! makes construction throw if the resource cannot be loaded as a drawable, so a bad
         * resource id fails when the icon is first requested, not when it is drawn.
         */
        private val drawable = ContextCompat.getDrawable(ctx, drawableRes)!!
        /**
         * Stays 0 unless ringed. It is readable from outside the class, while only init sets it.
         */
        var ringRadius = 0f
            private set
        /**
         * Width and height are the drawable's intrinsic pixel size. They define both the
         * background rectangle and the anchor offset.
         */
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        private val ringFillColor =
            ContextCompat.getColor(ctx, AppRes.ring_fill)
        private val ringStrokeColor =
            ContextCompat.getColor(ctx, AppRes.ring_stroke)
        /**
         * When an icon is selected, it is enlarged by selectedScale on top of the caller's scale,
         * and a ringed icon gets a white outer circle instead of the fill color.
         */
        private val selectedRingColor =  Color.WHITE
        private val selectedScale = 1.5f
        private val cornerRadius = ctx.resources.getDimension(DimenRes.icon_corner_radius)
        /**
         * This is the anchor point in icon pixels. With a 32×32 pin, anchorX 0.5 and anchorY 1
         * give (16, 32), so the bottom-center tip lands on the target position.
         */
        private val offsetX = width.toFloat() * anchorX
        private val offsetY = height.toFloat() * anchorY

        /**
         * Bounds are set once here so that drawable.draw always paints at (0,0)–(width,height) in
         * the translated canvas space.
         */
        init {
            drawable.setBounds(0, 0, width, height)
            // Ringed takes precedence over backed. If both flags are true, only the anti-aliased
            // ring paint is created and the background color is never set.
            if (ringed) {
                paint = Paint().apply {
                    isAntiAlias = true
                }
                ringRadius = ctx.resources.getDimension(DimenRes.ring_radius)
            } else if (backed) {
                paint = Paint().apply {
                    isAntiAlias = true
                    style = Paint.Style.FILL_AND_STROKE
                    color = ContextCompat.getColor(ctx, Colors.icon_background)
                }
            }

        }

        /**
         * Steps run in this order: move to (x,y), scale, paint the ring centered on the point,
         * shift by the anchor offset, paint the background, then paint the drawable. Because the
         * anchor shift happens after scaling, the anchor stays on (x,y) at any scale.
         */
        fun draw(c: Canvas, x: Float, y: Float, scale: Float = 1f, selected: Boolean = false) {
            c.save()

            c.translate(x, y)

            // Scale factors multiply. With scale 2 and selected true, the icon and ring are drawn
            // at 3 times their size (2 × 1.5).
            if (scale != 1f) {
                c.scale(scale, scale)
            }

            if (selected) {
                c.scale(selectedScale, selectedScale)
            }

            val p = paint
            // The ring is drawn before the anchor shift, so it is centered on (x,y) itself, not on
            // the icon's center. For a pin, that places the ring around the tip.
            if (ringed && p != null) {
                p.color = if (selected) selectedRingColor else ringFillColor
                c.drawCircle(0f, 0f, ringRadius, p)
                p.color = ringStrokeColor
                // The second circle is half the radius and painted over the first in the stroke
                // color, giving a two-tone disc. It uses the Paint's default fill style, since
                // init sets no style for ringed icons.
                c.drawCircle(0f, 0f, ringRadius * .5f, p)
            }

            // After this shift, the icon's top-left corner sits at minus the anchor offset, which
            // puts the anchor point exactly on the drawing origin.
            c.translate(-offsetX, -offsetY)

            // For a backed icon that is not ringed, init always created paint, so p is non-null
            // here. The rounded rectangle matches the drawable's full bounds.
            if (backed) {
                c.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), cornerRadius, cornerRadius, p!!)
            }

            drawable.draw(c)

            // Restore pairs with the save at the top and undoes both translations and the scales,
            // so callers can draw further icons without resetting the canvas.
            c.restore()
        }

        /**
         * This overload only unpacks the point's x and y and forwards to draw.
         */
        fun drawAt(c: Canvas, pf: PointF2, scale: Float = 1f, selected: Boolean = false) {
            draw(c, pf.x, pf.y, scale, selected)
        }
    }

    /**
     * The private code is not read by fromCode, which maps its own literals: 0 gives Waypoint, 1
     * gives Track, and any other value gives null.
     */
    enum class IconCategory(private val code: Int) {
        Waypoint(0),
        Track(1);

        companion object {
            fun fromCode(code: Int): IconCategory? {
                return when (code) {
                    0 -> Waypoint
                    1 -> Track
                    else -> null
                }
            }
        }
    }

    /**
     * Caches icons by type code for the life of this WaypointIcons instance. Each code is built at
     * most once, and later calls return that same MapIcon with its shared Paint.
     */
    private val iconCache = HashMap<Int, MapIcon>()

    /**
     * Get a [MapIcon] object for a given [WaypointType].
     *
     * @param type The type to get the icon for.
     * @return [MapIcon] for the given type or null.
     */
    fun getIcon(type: WaypointType): MapIcon? {
        return getIconByCode(type.code)
    }

    /**
     * Get a [MapIcon] object for a given [WaypointType] code.
     *
     * @param code The type as a code to get the icon for.
     * @return [MapIcon] for the given type or null.
     */
    fun getIconByCode(code: Int): MapIcon? {
        // Only successfully built icons are ever stored, so a hit always returns a non-null icon.
        if (iconCache.containsKey(code)) {
            return iconCache[code]
        }

        // Three styles are used below: ringed pins anchored at the bottom center, plain centered
        // icons, and backed icons centered on a rounded background. An unknown code, for example
        // 10, throws IllegalArgumentException even though the return type is nullable. Nothing is
        // cached for it, so every call with that code throws again.
        val mapIcon = when (code) {
            // All five colored pins differ only in drawable. Each is ringed and anchored at the
            // bottom center so the tip marks the spot.
            WAYPOINT_BLUE.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_map_pin_32dp,
                anchorX = 0.5f,
                anchorY = 1f,
                ringed = true
            )

            WAYPOINT_GREEN.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_map_pin_green_32dp,
                anchorX = 0.5f,
                anchorY = 1f,
                ringed = true
            )

            WAYPOINT_RED.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_map_pin_red_32dp,
                anchorX = 0.5f,
                anchorY = 1f,
                ringed = true
            )

            WAYPOINT_ORANGE.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_map_pin_orange_32dp,
                anchorX = 0.5f,
                anchorY = 1f,
                ringed = true
            )

            WAYPOINT_YELLOW.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_map_pin_yellow_32dp,
                anchorX = 0.5f,
                anchorY = 1f,
                ringed = true
            )

            // Small circles use the default center anchor and no ring or background, so the dot's
            // center sits on the point.
            SMALL_CIRCLE_BLUE.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_location_mark_blue
            )

            SMALL_CIRCLE_GREEN.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_location_mark_green
            )

            SMALL_CIRCLE_ORANGE.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_location_mark_orange
            )

            SMALL_CIRCLE_RED.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_location_mark_red
            )

            SMALL_CIRCLE_YELLOW.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_location_mark_yellow
            )

            // Backed icons keep the default center anchor, and their white or dark glyph is drawn
            // over the rounded background from Colors.icon_background.
            WAYPOINT_ATTRACTION.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_local_see_backed_dark_24dp,
                backed = true
            )

            WAYPOINT_CAMPGROUND.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_local_campground_white,
                backed = true
            )

            WAYPOINT_FOOD.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_local_dining_backed_dark_24dp,
                backed = true
            )

            WAYPOINT_MOBILE_HOME.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_local_mobile_home_white,
                backed = true
            )

            WAYPOINT_SLEEP.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_local_hotel_backed_dark_24dp,
                backed = true
            )

            WAYPOINT_HIKING_HUT.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_place_white,
                backed = true
            )

            WAYPOINT_SLEEPING_HUT.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_house_white,
                backed = true
            )

            WAYPOINT_EXTINGUISHER.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_fire_extinguisher_white,
                backed = true
            )

            WAYPOINT_FISHING.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_local_see_white,
                backed = true
            )

            WAYPOINT_SWIMMING.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_pool_white,
                backed = true
            )

            WAYPOINT_BEACH.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_beach_white,
                backed = true
            )

            WAYPOINT_DRINK.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_local_bar_white,
                backed = true
            )

            WAYPOINT_HOME.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_home_white,
                backed = true
            )

            WAYPOINT_CAR.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_car_white,
                backed = true
            )

            WAYPOINT_EV_STATION.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_ev_station_backed_white,
                backed = true
            )

            WaypointWoodAxe.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_wood_axe_white,
                backed = true
            )

            WaypointTechService.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_wrench_white,
                backed = true
            )

            WaypointCaravan.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_caravan_white,
                backed = true
            )

            WaypointSnowMobile.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_snowmobile_white,
                backed = true
            )

            WaypointHiking.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_hiking_white,
                backed = true
            )

            WaypointAnimalDog.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_dog_white,
                backed = true
            )

            WaypointAnimalFox.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_fox_white,
                backed = true
            )

            WaypointAnimalRabbit.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_rabbit_white,
                backed = true
            )

            WaypointAnimalDeer.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_deer_white,
                backed = true
            )

            WaypointAnimalBirdOfPrey.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_bird_of_prey_white,
                backed = true
            )

            WaypointAnimalPig.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_pig_white,
                backed = true
            )

            WaypointAnimalBear.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_bear_white,
                backed = true
            )

            WaypointAnimalHorse.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_horse_white,
                backed = true
            )

            WaypointAnimalBat.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_bat_white,
                backed = true
            )

            WaypointAnimalSpider.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_spider_white,
                backed = true
            )

            WaypointNoTransit.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_no_transit_white,
                backed = true
            )

            // This is the one waypoint glyph drawn without a background or ring, centered on the
            // point.
            WaypointXMark.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_x_mark24dp
            )

            WaypointQuestionMark.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_question_white,
                backed = true
            )

            WaypointExclamationMark.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_exclamation_white,
                backed = true
            )

            WaypointCheckedMark.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_checked_white,
                backed = true
            )

            // Track start and end use a bottom-center anchor like the pins, but with no ring.
            TrackStart.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_play_24dp,
                anchorX = .5f,
                anchorY = 1f
            )

            TrackEnd.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_stop_24dp,
                anchorX = .5f,
                anchorY = 1f
            )

            // Segment markers are centered and plain, so they sit directly on the segment boundary
            // point.
            TrackSegmentStart.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_play_white
            )

            TrackSegmentEnd.code -> MapIcon(
                ctx,
                code,
                Drawables.ic_stop_white
            )

            else -> throw IllegalArgumentException("unsupported type!")
        }

        // The icon is stored only after the when finishes, which means a throwing branch leaves
        // the cache unchanged.
        iconCache[code] = mapIcon
        return mapIcon
    }

    /**
     * Draw a [MapIcon] on a given [Canvas] for a given [WaypointType] at the given position.
     *
     * @param c The canvas to draw on.
     * @param type The type that indicates the icon to draw.
     * @param x The x-position on screen.
     * @param y The y-position on screen.
     * @return The icon object used or null if that failed.
     */
    fun draw(
        c: Canvas,
        type: WaypointType,
        x: Float,
        y: Float,
        scale: Float = 1f,
        selected: Boolean = false
    ): MapIcon? {
        // This overload supplies defaults for scale and selection, which drawByCode does not, and
        // forwards the type's code.
        return drawByCode(c, type.code, x, y, scale, selected)
    }

    /**
     * Draw a [MapIcon] on a given [Canvas] for a given [WaypointType] code at the given position.
     *
     * @param c The canvas to draw on.
     * @param code The type as a code that indicates the icon to draw.
     * @param x The x-position on screen.
     * @param y The y-position on screen.
     * @return The icon object used or null if that failed.
     */
    fun drawByCode(
        c: Canvas,
        code: Int,
        x: Float,
        y: Float,
        scale: Float,
        selected: Boolean
    ): MapIcon? {
        // An unknown code throws from getIconByCode here, so the null branch below is reached only
        // if that lookup ever returns null.
        val mapIcon = getIconByCode(code)
        mapIcon?.draw(c, x, y, scale, selected)
        // The icon is returned so callers can read its size, anchor and ring radius after drawing.
        return mapIcon
    }
}
