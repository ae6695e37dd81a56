/*
 * Turns a Space's uiState, attributes and the chosen view type or SpacesType into Android colors,
 * tints, drawables and labels, and binds them onto space tiles and detail rows. setSpace and
 * setDetailsSpace are the two binding paths. Both read child views by id, pick a tint with
 * getSpaceIconTint or setSpaceIconTintRectangle, and show icons through setImageAndTint; the
 * details path also hands tinted drawable copies and their translated labels back to the caller
 * through a map. Many choices depend on UserSettings and UserAssignmentSettings at call time. The
 * remaining helpers load images with Glide using an Authorization header, choose assignment icons,
 * state and due-time text, build display names, format dates and render byte counts.
 */
package si.peldero.facility.util

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.format.DateUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.TypedValue
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.firebase.Timestamp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow
import si.peldero.common.models.Assignment
import si.peldero.common.models.Assignment.AssignmentItemActionState
import si.peldero.common.models.Assignment.State
import si.peldero.common.models.AssignmentPriority
import si.peldero.common.models.AssignmentTag
import si.peldero.common.models.AssignmentType
import si.peldero.common.models.Attributes
import si.peldero.common.models.Attributes.Companion.ABSENCE
import si.peldero.common.models.Attributes.Companion.ARRIVAL
import si.peldero.common.models.Attributes.Companion.DECLINED_MINIBAR_REFILL
import si.peldero.common.models.Attributes.Companion.DO_NOT_DISTURB
import si.peldero.common.models.Attributes.Companion.ECO
import si.peldero.common.models.Attributes.Companion.FOR_CHECK
import si.peldero.common.models.Attributes.Companion.GUEST_DECLINED_CLEANING
import si.peldero.common.models.Attributes.Companion.OCCUPIED_BY_GUEST
import si.peldero.common.models.Attributes.Companion.TURN_DOWN_DO_NOT_DISTURB
import si.peldero.common.models.Attributes.Companion.WASH_NEEDED
import si.peldero.common.models.Cleanness
import si.peldero.common.models.CleanupState
import si.peldero.common.models.Event
import si.peldero.common.models.FlexUser
import si.peldero.common.models.Guest
import si.peldero.common.models.IFlexUser
import si.peldero.common.models.LoFoModel
import si.peldero.common.models.Reservation
import si.peldero.common.models.Space
import si.peldero.common.models.Space.UIState.*
import si.peldero.common.models.SpacesType
import si.peldero.common.models.Status
import si.peldero.common.models.UserFile
import si.peldero.common.models.common.PhotoFile
import si.peldero.common.preferences.getAccessToken
import si.peldero.common.preferences.getFirestoreRealm
import si.peldero.common.utils.LogError
import si.peldero.common.utils.TranslationUtil
import si.peldero.common.utils.UserAssignmentSettings
import si.peldero.common.utils.UserSettings
import si.peldero.facility.R
import si.peldero.facility.common.list.selectable.impl.guest.SelectGuestsFragment
import si.peldero.facility.notification.NotificationType
import si.peldero.facility.spaces.details.CleannessDialogUI
import si.peldero.facility.spaces.details.ConsumptionTaskData
import si.peldero.facility.ui.SpaceView
import si.peldero.facility.util.SpaceViewType.*

fun Context.styleFromAttribute(attr: Int) = resourceFromAttribute(attr)

/**
 * Reads one theme attribute as a resource id by resolving a one-element attribute array, so index
 * 0 is the only slot read. It returns 0 when the attribute is unset or is not a resource
 * reference.
 */
fun Context.resourceFromAttribute(attr: Int): Int {
    val attrs = obtainStyledAttributes(intArrayOf(attr))
    val id = attrs.getResourceId(0, 0)
    // The TypedArray is recycled after the value is read and before returning, because a recycled
    // array must not be read again.
    attrs.recycle()
    return id
}

/**
 * Same single-attribute lookup, resolving the value as a dimension in pixels as a Float. It
 * returns 0f when the attribute is missing.
 */
fun Context.dimensionFromAttribute(attr: Int): Float {
    val attrs = obtainStyledAttributes(intArrayOf(attr))
    val dimension = attrs.getDimension(0, 0f)
    attrs.recycle()
    return dimension
}

/**
 * Like dimensionFromAttribute, but rounded to a whole pixel size as an Int, with 0 when the
 * attribute is missing.
 */
fun Context.dimensionPixelSizeFromAttribute(attr: Int): Int {
    val attrs = obtainStyledAttributes(intArrayOf(attr))
    val dimensionPixelSize = attrs.getDimensionPixelSize(0, 0)
    attrs.recycle()
    return dimensionPixelSize
}

/**
 * Resolves the attribute to a color int, falling back to Color.TRANSPARENT so a missing attribute
 * draws nothing rather than black.
 */
fun Context.colorFromAttribute(attr: Int): Int {
    val attrs = obtainStyledAttributes(intArrayOf(attr))
    val color = attrs.getColor(0, Color.TRANSPARENT)
    attrs.recycle()
    return color
}

/**
 * Sets the label color for a square space tile. Both turn-down view types look only at the
 * DO_NOT_DISTURB attribute (text_color_white when present, otherwise primary) and ignore uiState.
 * Every other view type uses uiState only. A null attribute list counts as empty.
 */
fun TextView.setSpaceTextColor(space: Space, viewType: SpaceViewType) {
    val attributes = space.attributes ?: emptyList()
    if (viewType == SpaceViewType.TURN_DOWN || viewType == SpaceViewType.ALLOCATION_TURN_DOWN) {
        setTextColor(
            ContextCompat.getColor(
                context,
                if (attributes.contains(DO_NOT_DISTURB)) R.color.text_color_white
                else R.color.primary
            )
        )
    } else {
        // Only FOR_APPROVAL and INVALID get blue_temp. Every other state shows white text over its
        // colored background.
        when (space.uiState) {
            OUT_OF_ORDER -> {
                setTextColor(ContextCompat.getColor(context, R.color.white))
            }

            Space.UIState.DO_NOT_DISTURB -> {
                setTextColor(ContextCompat.getColor(context, R.color.white))
            }

            DIRTY -> {
                setTextColor(ContextCompat.getColor(context, R.color.white))
            }

            CLEANED_STAY_OVER -> {
                setTextColor(ContextCompat.getColor(context, R.color.white))
            }

            CLEANED -> {
                setTextColor(ContextCompat.getColor(context, R.color.white))
            }

            FOR_APPROVAL -> {
                setTextColor(ContextCompat.getColor(context, R.color.blue_temp))
            }

            FOR_APPROVAL_SECOND -> {
                setTextColor(ContextCompat.getColor(context, R.color.white))
            }

            FOR_APPROVAL_STAY_OVER -> {
                setTextColor(ContextCompat.getColor(context, R.color.white))
            }

            INVALID -> {
                setTextColor(ContextCompat.getColor(context, R.color.blue_temp))
            }
        }
    }
}

/**
 * Returns the same color choice as setSpaceTextColor, wrapped in a single-color ColorStateList,
 * but selects by SpacesType. Only TurnDown takes the attribute branch, and every other cleanup
 * type falls through to uiState. For example, a CLEANED space with SpacesType.Workday gives white.
 */
fun Space.getTextColor(context: Context, cleanupType: SpacesType): ColorStateList {
    val attributes = attributes ?: emptyList()
    val color = when (cleanupType) {
        SpacesType.TurnDown -> ContextCompat.getColor(
            context,
            if (attributes.contains(DO_NOT_DISTURB)) R.color.text_color_white
            else R.color.primary
        )
        else -> when (uiState) {
            OUT_OF_ORDER,
            Space.UIState.DO_NOT_DISTURB,
            DIRTY,
            CLEANED_STAY_OVER,
            CLEANED,
            FOR_APPROVAL_SECOND,
            FOR_APPROVAL_STAY_OVER -> ContextCompat.getColor(context, R.color.white)
            FOR_APPROVAL,
            INVALID -> ContextCompat.getColor(context, R.color.blue_temp)
        }
    }
    return ColorStateList.valueOf(color)
}

/**
 * Label color for the rectangular detail layout, chosen by uiState alone with no view type or
 * attributes. FOR_APPROVAL_STAY_OVER uses R.color.white while the other light states use
 * R.color.text_color_white, two separate resources.
 */
fun TextView.setSpaceTextColorRectangle(space: Space) {
    when (space.uiState) {
        OUT_OF_ORDER,
        Space.UIState.DO_NOT_DISTURB,
        DIRTY,
        CLEANED_STAY_OVER,
        CLEANED,
        FOR_APPROVAL_SECOND -> {
            setTextColor(ContextCompat.getColor(context, R.color.text_color_white))
        }
        FOR_APPROVAL,
        INVALID -> {
            setTextColor(ContextCompat.getColor(context, R.color.blue_temp))
        }
        FOR_APPROVAL_STAY_OVER -> {
            setTextColor(ContextCompat.getColor(context, R.color.white))
        }
    }
}

/**
 * Maps the cleanup type onto a view type (TurnDown becomes TURN_DOWN, anything else becomes
 * WORKDAY). It forwards isBgWhite as the isPressed argument of getSpaceIconTint and wraps the
 * resulting color in a ColorStateList.
 */
fun Space.getIconTint(
    context: Context,
    cleanupType: SpacesType = SpacesType.Workday,
    isBgWhite: Boolean = false,
): ColorStateList {
    val color = getSpaceIconTint(
        context,
        this,
        if (cleanupType == SpacesType.TurnDown) TURN_DOWN else WORKDAY,
        isBgWhite
    )
    return ColorStateList.valueOf(color)
}

/**
 * Returns a color int for the small icons on a square tile. In turn-down views only DO_NOT_DISTURB
 * matters and isPressed is ignored. Otherwise, in most states the unpressed tint is
 * text_color_white and the pressed tint is the state's own color. For example, DIRTY with
 * isPressed true gives red, and CLEANED with isPressed true gives teal_green.
 */
private fun getSpaceIconTint(
    context: Context,
    space: Space,
    type: SpaceViewType = WORKDAY,
    isPressed: Boolean = false,

    ): Int {
    val attributes = space.attributes ?: emptyList()


    // All seven colors are resolved on every call, whichever branch is taken. bright_blue_strips
    // holds text_color_white, not a blue.
    val bright_blue = ContextCompat.getColor(context, R.color.blue_bright)
    val bright_blue_strips = ContextCompat.getColor(context, R.color.text_color_white)
    val bright_yellow = ContextCompat.getColor(context, R.color.yellow)
    val space_status_blue = ContextCompat.getColor(context, R.color.space_status_blue)
    val dark_red = ContextCompat.getColor(context, R.color.red)
    val dark_grey = ContextCompat.getColor(context, R.color.gray_dark)
    val soft_green = ContextCompat.getColor(context, R.color.teal_green)

    // Both turn-down view types share one rule: text_color_white with DO_NOT_DISTURB, otherwise
    // blue_bright.
    return when (type) {
        TURN_DOWN,
        ALLOCATION_TURN_DOWN -> if (attributes.contains(DO_NOT_DISTURB)) bright_blue_strips else bright_blue
        else ->
            when (space.uiState) {
                OUT_OF_ORDER -> if (isPressed) dark_grey else bright_blue_strips

                Space.UIState.DO_NOT_DISTURB,
                DIRTY -> if (isPressed) dark_red else bright_blue_strips

                CLEANED_STAY_OVER -> if (isPressed) space_status_blue else bright_blue_strips
                CLEANED -> if (isPressed) soft_green else bright_blue_strips
                // FOR_APPROVAL is the only state whose unpressed tint is blue_bright rather than
                // text_color_white, matching the blue_temp label color used for it elsewhere.
                FOR_APPROVAL -> if (isPressed) soft_green else bright_blue

                FOR_APPROVAL_SECOND,
                FOR_APPROVAL_STAY_OVER -> if (isPressed) bright_yellow else bright_blue_strips

                // INVALID ignores isPressed and always returns blue_bright.
                INVALID -> bright_blue
            }
    }

}

/**
 * Applies the tint straight to this ImageView using the same state-to-color table as the
 * non-turn-down branch of getSpaceIconTint, so the two must be changed together. The default
 * isPressed false gives the light tint, and true gives the state color (gray_dark, red,
 * space_status_blue, teal_green or yellow).
 */
fun ImageView.setSpaceIconTintRectangle(space: Space, isPressed: Boolean = false) {
    val soft_green = ContextCompat.getColor(context, R.color.teal_green)

    val bright_blue = ContextCompat.getColor(context, R.color.blue_bright)
    val bright_blue_strips = ContextCompat.getColor(context, R.color.text_color_white)
    val space_status_blue = ContextCompat.getColor(context, R.color.space_status_blue)
    when (space.uiState) {
        OUT_OF_ORDER -> if (!isPressed) {
            setImageTint(bright_blue_strips)
        } else {
            setImageTintRes(R.color.gray_dark)
        }
        Space.UIState.DO_NOT_DISTURB,
        DIRTY -> if (!isPressed) {
            setImageTint(bright_blue_strips)
        } else {
            setImageTintRes(R.color.red)
        }
        CLEANED_STAY_OVER -> if (!isPressed) {
            setImageTint(bright_blue_strips)
        } else {
            setImageTint(space_status_blue)
        }
        CLEANED -> if (!isPressed) {
            setImageTint(bright_blue_strips)
        } else {
            setImageTint(soft_green)
        }
        FOR_APPROVAL -> if (!isPressed) {
            setImageTint(bright_blue)
        } else {
            setImageTint(soft_green)
        }
        FOR_APPROVAL_SECOND,
        FOR_APPROVAL_STAY_OVER -> if (!isPressed) {
            setImageTint(bright_blue_strips)
        } else {
            setImageTintRes(R.color.yellow)
        }
        // INVALID stays blue_bright whether pressed or not.
        INVALID -> setImageTint(bright_blue)
    }
}

/**
 * Shows the icon, replaces its drawable with idImage and then applies the rectangle tint rule for
 * the space. setDetailsSpace uses it for the guest icon, passing isPressed true whenever the
 * corner icon is visible.
 */
fun ImageView.showImageInSpaceRectangle(space: Space, idImage: Int, isPressed: Boolean) {
    visibility = View.VISIBLE
    setImageDrawable(ContextCompat.getDrawable(this.context, idImage))
    setSpaceIconTintRectangle(space, isPressed)
}

/**
 * Picks the square tile background drawable. In turn-down views, DO_NOT_DISTURB reuses the same
 * red-strip drawable as the DO_NOT_DISTURB uiState, and otherwise uses bg_space_turndown. Other
 * views choose one drawable per uiState.
 */
fun View.setSpaceColor(space: Space, viewType: SpaceViewType) {
    if (viewType == SpaceViewType.TURN_DOWN || viewType == SpaceViewType.ALLOCATION_TURN_DOWN) {
        background = if (space.attributes?.contains(DO_NOT_DISTURB) == true) {
            ContextCompat.getDrawable(context, R.drawable.bg_space_square_strips_red_mirror_elevation)
        } else {
            ContextCompat.getDrawable(context, R.drawable.bg_space_turndown)
        }
    } else {
        background = when (space.uiState) {
            OUT_OF_ORDER -> {
                ContextCompat.getDrawable(context, R.drawable.bg_space_square_out_of_order)
            }
            Space.UIState.DO_NOT_DISTURB -> {
                ContextCompat.getDrawable(context, R.drawable.bg_space_square_strips_red_mirror_elevation)
            }
            DIRTY -> {
                ContextCompat.getDrawable(context, R.drawable.bg_space_square_dirty_background)
            }
            CLEANED_STAY_OVER -> {
                ContextCompat.getDrawable(context, R.drawable.bg_space_square_cleaned_stayover)
            }
            CLEANED -> {
                ContextCompat.getDrawable(context, R.drawable.bg_space_square_cleaned)
            }
            FOR_APPROVAL -> {
                ContextCompat.getDrawable(context, R.drawable.bg_space_cleanness_approval_elevation)
            }
            FOR_APPROVAL_SECOND -> {
                ContextCompat.getDrawable(context, R.drawable.bg_space_cleanness_approval_second_elevation)
            }
            FOR_APPROVAL_STAY_OVER -> {
                ContextCompat.getDrawable(context, R.drawable.bg_space_cleanness_approval_stayover_elevation)
            }
            INVALID -> {
                ContextCompat.getDrawable(context, R.drawable.bg_space_invalid_elevation)
            }
        }
    }
}

/**
 * Returns a drawable resource for the stripe layer, or null when no stripe layer applies. For
 * TurnDown the condition is negated: without DO_NOT_DISTURB it returns bg_space_turndown, and with
 * it the 70% stripes. For other types only OUT_OF_ORDER (50% stripes), DO_NOT_DISTURB and DIRTY
 * (70% stripes) get a drawable.
 */
fun Space.getStripeBackground(cleanupType: SpacesType) = when (cleanupType) {
    SpacesType.TurnDown -> if (attributes?.contains(DO_NOT_DISTURB) != true) R.drawable.bg_space_turndown else R.drawable.ic_space_bg_stripes_70_opacity
    else -> when (uiState) {
        OUT_OF_ORDER -> R.drawable.ic_space_bg_stripes_50_opacity
        Space.UIState.DO_NOT_DISTURB,
        DIRTY -> R.drawable.ic_space_bg_stripes_70_opacity
        else -> null
    }
}

/**
 * Color resource for tinting the stripe layer, or null. The non-null cases do not match
 * getStripeBackground one for one: DIRTY gets stripes but a null tint, and CLEANED_STAY_OVER gets
 * a tint but no stripe drawable.
 */
fun Space.getStripeBackgroundTintRes(cleanupType: SpacesType) = when (cleanupType) {
    // takeIf yields red_stripe only when DO_NOT_DISTURB is present, so a turn-down space without
    // it gets null.
    SpacesType.TurnDown -> R.color.red_stripe.takeIf { attributes?.contains(DO_NOT_DISTURB) == true }
    else -> when (uiState) {
        OUT_OF_ORDER -> R.color.teal_green
        Space.UIState.DO_NOT_DISTURB -> R.color.red_stripe
        CLEANED_STAY_OVER -> R.color.space_status_blue
        else -> null
    }
}

/**
 * Color resource for the card behind a space. TurnDown gives red with DO_NOT_DISTURB and white
 * otherwise. Other types map every uiState, and DIRTY, FOR_APPROVAL, FOR_APPROVAL_STAY_OVER and
 * INVALID share white, so any stripes or borders come from the other helpers.
 */
fun Space.getCardBackground(cleanupType: SpacesType) = when (cleanupType) {
    SpacesType.TurnDown -> if (attributes?.contains(DO_NOT_DISTURB) == true) R.color.red else R.color.white
    else -> when (uiState) {
        OUT_OF_ORDER -> R.color.gray_dark
        Space.UIState.DO_NOT_DISTURB -> R.color.red
        CLEANED_STAY_OVER -> R.color.space_status_blue
        CLEANED -> R.color.teal_green
        FOR_APPROVAL_SECOND -> R.color.yellow
        DIRTY,
        FOR_APPROVAL,
        FOR_APPROVAL_STAY_OVER,
        INVALID -> R.color.white
    }
}

/**
 * Background for the rectangular detail layout. Several branches pass a color resource to
 * getDrawable, which gives a plain color drawable, while DO_NOT_DISTURB and the two approval
 * states use drawables with elevation.
 */
fun View.setSpaceColorRectangle(space: Space) {
    background = when (space.uiState) {
        OUT_OF_ORDER -> ContextCompat.getDrawable(context, R.color.gray_dark)
        Space.UIState.DO_NOT_DISTURB -> ContextCompat.getDrawable(context, R.drawable.bg_space_rectangle_dnd_elevation)
        DIRTY -> {
            ContextCompat.getDrawable(context, R.color.red)
        }
        CLEANED_STAY_OVER -> {
            ContextCompat.getDrawable(context, R.color.blue_dark)
        }
        CLEANED -> {
            ContextCompat.getDrawable(context, R.color.teal_green)
        }
        FOR_APPROVAL -> {
            ContextCompat.getDrawable(context, R.drawable.bg_space_rectangle_approval_elevation)
        }
        FOR_APPROVAL_SECOND -> {
            ContextCompat.getDrawable(context, R.color.yellow)
        }
        FOR_APPROVAL_STAY_OVER -> {
            ContextCompat.getDrawable(context, R.drawable.bg_space_rectangle_approval_stayover_elevation)
        }
        INVALID -> {
            ContextCompat.getDrawable(context, R.color.white)
        }
    }
}

/**
 * Collects the inputs for CleannessDialogUI.calculateData from this space (status, cleanness,
 * attributes, default-cleanup check) and the current UserSettings flags. The result reflects the
 * settings at the moment of the call, and a null attribute list is passed as empty.
 */
fun Space.getCleannessUIData() = CleannessDialogUI.calculateData(
    status = status,
    cleanness = cleanness,
    attributes = attributes.orEmpty(),
    isCleaned = isDefaultCleanupChecked(),
    canChangeCleanness = UserSettings.canChangeCleanness(),
    isMultiCheckEnabled = UserSettings.isSpaceCleannessMultiCheckEnabled(),
    cleannesStates = UserSettings.getSpaceCleannessMultiCheckStatuses(),
    canForceCheck = UserSettings.isSpaceCleannessMultiCheckForcheckEnabled(),
    isStayoverEnabled = UserSettings.isSpaceCleannessMultiCheckStayoverEnabled(),
    isCleanedVisible = UserSettings.canSeeSpaceCleannessCleaned(),
    isApprovalVisible = UserSettings.canSeeSpaceCleannessApproval(),
    isApprovalSecondVisible = UserSettings.canSeeSpaceCleannessApprovalSecond(),
    isDNDVisible = UserSettings.canSeeSpaceAttributeDND()
)

/**
 * Toggles between masked and visible password text. When the text is currently visible
 * (HideReturnsTransformationMethod), it masks it and greys the eye icon. In any other case,
 * including no transformation at all, it shows the text and tints the icon teal_green.
 */
fun EditText.showHideTextPassword(textPasswordImage: ImageView?) {
    // The selection end is saved first and restored last, because replacing the transformation
    // method redraws the text and can move the cursor.
    val end = selectionEnd
    if (transformationMethod is HideReturnsTransformationMethod) {
        textPasswordImage?.setImageTint(ContextCompat.getColor(context, R.color.gray_bright))
        transformationMethod = PasswordTransformationMethod.getInstance()
    } else {
        textPasswordImage?.setImageTint(ContextCompat.getColor(context, R.color.teal_green))
        transformationMethod = HideReturnsTransformationMethod.getInstance()
    }
    setSelection(end)
}

/**
 * Square convenience: the same value is used for width and height.
 */
fun View.resizeView(size: Int) = resizeView(size, size)
/**
 * Writes into the existing layoutParams, so the view must already have layout params (normally
 * from its parent). requestLayout is needed because changing the fields in place does not trigger
 * a new layout pass on its own.
 */
fun View.resizeView(width: Int, height: Int) {
    layoutParams.width = width
    layoutParams.height = height
    requestLayout()
}

/**
 * Binds a square space tile. It sizes icons for the view type, sets the name and colors, computes
 * one icon tint, then shows or hides each indicator from consumptions, assignments, attributes and
 * reservations. It finishes with the departure corner and the guest icon. The layout must contain
 * every id looked up below. Each visibility is set on every call, so a tile can be rebound with a
 * different space.
 */
fun View.setSpace(
    space: Space,
    languageId: String,
    viewType: SpaceViewType = WORKDAY
) {
    val spaceName = findViewById<TextView>(R.id.room_number)
    val spaceLayout = findViewById<SpaceView>(R.id.spaces_item_layout)

    val noCleaning = findViewById<ImageView>(R.id.no_cleaning)
    val arrival = findViewById<ImageView>(R.id.arrival)
    val checkout = findViewById<ImageView>(R.id.check_out)

    val bedLinen = findViewById<ImageView>(R.id.change_bed_linen)
    val checkRoom = findViewById<ImageView>(R.id.check_the_room)
    val spaceAttributeEco = findViewById<ImageView>(R.id.eco)

    val vipIntegration = findViewById<ImageView>(R.id.vip_integration)
    val vipCommon = findViewById<ImageView>(R.id.vip_common)
    val birthday = findViewById<ImageView>(R.id.birthday)
    val guestInRoom = findViewById<ImageView>(R.id.guest_in_room_full)
    val traces = findViewById<ImageView>(R.id.reservation_traces)
    val turnDown = findViewById<ImageView>(R.id.turn_down_state)
    val guest = findViewById<ImageView>(R.id.guest)
    val corner = findViewById<ImageView>(R.id.corner)
    val more = findViewById<ImageView>(R.id.more)
    val cosmetics = findViewById<ImageView>(R.id.cosmetics)
    val laundry = findViewById<ImageView>(R.id.laundry)
    val minibar = findViewById<ImageView>(R.id.minibar)
    val clean_issue = findViewById<ImageView>(R.id.flaw_cleaning)
    val extraTasks = findViewById<ImageView>(R.id.tasks)
    val additionalTasks = findViewById<ImageView>(R.id.repairs)


    // Only used to shrink the icons in compact view types. noCleaning and corner are not in the
    // list, and corner gets its own size.
    val bigIcons = listOf<ImageView>(
        arrival,
        checkout,
        bedLinen,
        checkRoom,
        spaceAttributeEco,
        vipIntegration,
        vipCommon,
        birthday,
        guestInRoom,
        traces,
        turnDown,
        guest,
        more,
        cosmetics,
        laundry,
        minibar,
        clean_issue,
        extraTasks,
        additionalTasks
    )

    // The four compact view types set every icon in bigIcons to context.dip(10) and the corner to
    // context.dip(28) for TURN_DOWN or context.dip(24) for the others, and use context.dip(2) as
    // horizontal name padding. Other view types keep their icon sizes and use context.dip(8).
    val paddingSize = when (viewType) {
        TURN_DOWN,
        WORK_WASH,
        WASH,
        ALLOCATION_TURN_DOWN -> {
            val size = 10
            bigIcons.forEach {
                it.resizeView(context.dip(size))
            }
            corner.resizeView(context.dip(if (viewType == TURN_DOWN) 28 else 24))

            context.dip(2)
        }
        else -> context.dip(8)
    }
    // Vertical padding follows the same split: context.dip(10) for the compact types and
    // context.dip(16) for the rest.
    spaceName.setPadding(
        paddingSize,
        when (viewType) {
            TURN_DOWN,
            ALLOCATION_TURN_DOWN,
            WORK_WASH,
            WASH -> context.dip(10)
            else -> context.dip(16)
        },
        paddingSize,
        when (viewType) {
            TURN_DOWN,
            ALLOCATION_TURN_DOWN,
            WORK_WASH,
            WASH -> context.dip(10)
            else -> context.dip(16)
        }
    )

    // Falls back to the literal "1" when there is no title map or no entry for languageId.
    val spaceTitle = space.lang_title?.get(languageId) ?: "1"
    spaceName.text = spaceTitle

//      SPACE LAYOUT
    spaceLayout.setSpaceColor(space, viewType)
    // The label color is applied from the same space and view type as the background, so both
    // follow the same turn-down or uiState rule.
    spaceName.setSpaceTextColor(space, viewType)

    // SPACE ICON TINT
    var tint = getSpaceIconTint(this@setSpace.context, space, viewType, false)
    // Counts the indicators shown among cosmetics, laundry, minibar, clean issues, tasks and
    // repairs. Attribute, VIP and reservation icons are not counted. More than 4 triggers the
    // overflow handling below.
    var bigIconsAdded = 0

    // A null attribute list is treated as empty so every contains check below returns false
    // instead of failing.
    val attributes = space.attributes ?: emptyList()

    // Both turn-down view types hide all three consumption icons and leave the counter at 0 for
    // them.
    when (viewType) {
        TURN_DOWN,
        ALLOCATION_TURN_DOWN -> {
            cosmetics.visibility = View.GONE
            laundry.visibility = View.GONE
            minibar.visibility = View.GONE
        }
        else -> {
            // localConsumptions is looked up with the consumption type converted to a String. The
            // icon shows only when the cosmetics module is allowed and the key is present, even if
            // its value is 0.
            val cosmeticsKey = ConsumptionTaskData.COSMETICS.type.toString()
            cosmetics.visibility = if (
                UserSettings.canSeeCosmeticsModule() &&
                space.localConsumptions[cosmeticsKey] != null
            ) View.VISIBLE else View.GONE
            if (UserSettings.canSeeCosmeticsModule() &&
                space.localConsumptions[cosmeticsKey] != null
            ) {
                // A stored value other than 0 shows the full icon and 0 shows the empty one. For
                // example, a value of 3 gives ic_cosmetics_full and 0 gives ic_cosmetics_empty,
                // and either adds one to the counter.
                if ((space.localConsumptions[cosmeticsKey] as Int?) != 0) cosmetics.setImageAndTint(R.drawable.ic_cosmetics_full, tint)
                else cosmetics.setImageAndTint(R.drawable.ic_cosmetics_empty, tint)
                bigIconsAdded += 1
            }

            // Laundry follows the same permission, key and 0-versus-nonzero rules as cosmetics.
            val laundryKey = ConsumptionTaskData.LAUNDRY.type.toString()
            laundry.visibility = if (
                UserSettings.canSeeLaundryModule() &&
                space.localConsumptions[laundryKey] != null
            ) View.VISIBLE else View.GONE
            if (UserSettings.canSeeLaundryModule() &&
                space.localConsumptions[laundryKey] != null) {
                if ((space.localConsumptions[laundryKey] as Int?) != 0) laundry.setImageAndTint(R.drawable.ic_laundry_full, tint)
                else laundry.setImageAndTint(R.drawable.ic_laundry_empty, tint)
                bigIconsAdded++
            }

            val minibarKey = ConsumptionTaskData.MINIBAR.type.toString()
            // DECLINED_MINIBAR_REFILL wins over any stored minibar count: the no-refill icon is
            // shown and the count is not read. Either branch adds only one to the counter.
            minibar.visibility = if (UserSettings.canSeeMinibarModule() && attributes.contains(DECLINED_MINIBAR_REFILL)) {
                minibar.setImageAndTint(R.drawable.ic_no_refill, tint)
                bigIconsAdded++
                View.VISIBLE
            } else if (UserSettings.canSeeMinibarModule() && space.localConsumptions[minibarKey] != null) {
                if ((space.localConsumptions[minibarKey] as Int?) != 0) minibar.setImageAndTint(R.drawable.ic_minibar_full, tint)
                else minibar.setImageAndTint(R.drawable.ic_minibar_empty, tint)
                bigIconsAdded++
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    // Only TURN_DOWN hides the assignment icons. ALLOCATION_TURN_DOWN still shows them, unlike the
    // consumption icons above.
    when (viewType) {
        TURN_DOWN -> {
            clean_issue.visibility = View.GONE
            extraTasks.visibility = View.GONE
            additionalTasks.visibility = View.GONE
        }
        else -> {
            // Only FlawCleaning assignments that are active for the filter and not urgent take
            // part. Urgent ones never produce this icon.
            val clean_issues = space.assignments.filter { it.assignmentType == AssignmentType.FlawCleaning && it.isForFilterActive && !it.isUrgent }
            // Any unfinished issue shows the full icon. The full icon's visibility comes from
            // setImageAndTint, which always makes the view visible. Clean issues are the only
            // assignment group gated by a module permission.
            if (UserSettings.canSeeQuickInspectionModule() && clean_issues.any { !it.isCompleted }) {
                clean_issue.setImageAndTint(R.drawable.ic_clean_issue_full, tint)
                bigIconsAdded++
            } else {
                clean_issue.visibility =
                    if (
                        UserSettings.canSeeQuickInspectionModule() &&
                        clean_issues.filter { it.isCompleted }.let {
                            // The empty icon needs every filtered issue completed and at least one
                            // present. For example, 3 of 3 completed gives the empty icon, 2 of 3
                            // was already caught above as full, and 0 issues hides the icon.
                            it.size == clean_issues.size && clean_issues.isNotEmpty()
                        }
                    ) {
                        clean_issue.setImageAndTint(R.drawable.ic_clean_issue_empty, tint)
                        bigIconsAdded++
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }

            // Tasks, room orders and issues are combined into one indicator, with the same active,
            // non-urgent filter and the same full, empty or hidden rule as clean issues.
            val extra_tasks = space.assignments.filter { (it.assignmentType == AssignmentType.Task || it.assignmentType == AssignmentType.RoomOrder || it.assignmentType == AssignmentType.Issue) && it.isForFilterActive && !it.isUrgent }
            if (extra_tasks.any { !it.isCompleted }) {
                extraTasks.setImageAndTint(R.drawable.ic_tasks_full, tint)
                bigIconsAdded++
            } else {
                extraTasks.visibility =
                    if (extra_tasks.filter { it.isCompleted }.let {
                        it.size == extra_tasks.size && extra_tasks.isNotEmpty()
                    }
                ) {
                    extraTasks.setImageAndTint(R.drawable.ic_tasks_empty, tint)
                    bigIconsAdded++
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

            // Repairs get their own indicator with the same rule, shown in the repairs slot.
            val repairs = space.assignments.filter { it.assignmentType == AssignmentType.Repair && it.isForFilterActive && !it.isUrgent }
            if (repairs.any { !it.isCompleted }) {
                additionalTasks.setImageAndTint(R.drawable.ic_repairs_full, tint)
                bigIconsAdded++
            } else {
                additionalTasks.visibility =
                    if (repairs.filter { it.isCompleted }.let {
                        it.size == repairs.size && repairs.isNotEmpty()
                    }
                ) {
                    additionalTasks.setImageAndTint(R.drawable.ic_repairs_empty, tint)
                    bigIconsAdded++
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }
    }

    // With five or more indicators, cosmetics and laundry are hidden and the more icon appears.
    // For example, cosmetics, laundry, minibar, tasks and repairs make 5, so the tile shows
    // minibar, tasks, repairs and more. The counter is not lowered when the two are hidden.
    if (bigIconsAdded > 4) {
        laundry.visibility = View.GONE
        cosmetics.visibility = View.GONE
        more.setImageTint(tint)
        more.visibility = View.VISIBLE
    } else {
        more.visibility = View.GONE
    }

    // The no-cleaning icon is never re-tinted here and keeps the tint set in its layout.
    noCleaning.visibility =
        if (attributes.contains(GUEST_DECLINED_CLEANING)) View.VISIBLE else View.GONE

    // Each attribute icon below is tinted with the current tint and shown only when its attribute
    // is present, so a space without attributes hides all of them.
    if (attributes.contains(ARRIVAL)) {
        arrival.setImageTint(tint)
        arrival.visibility = View.VISIBLE
    } else {
        arrival.visibility = View.GONE
    }
    if (attributes.contains(ABSENCE)) {
        checkout.setImageTint(tint)
        checkout.visibility = View.VISIBLE
    } else {
        checkout.visibility = View.GONE
    }
    if (attributes.contains(WASH_NEEDED)) {
        bedLinen.setImageTint(tint)
        bedLinen.visibility = View.VISIBLE
    } else {
        bedLinen.visibility = View.GONE
    }
    if (attributes.contains(FOR_CHECK)) {
        checkRoom.setImageTint(tint)
        checkRoom.visibility = View.VISIBLE
    } else {
        checkRoom.visibility = View.GONE
    }

    // ECO also needs the permission from UserSettings. The attribute alone does not show it.
    if (UserSettings.canSeeSpaceAttributeECO() && attributes.contains(ECO)) {
        spaceAttributeEco.setImageTint(tint)
        spaceAttributeEco.visibility = View.VISIBLE
    } else {
        spaceAttributeEco.visibility = View.GONE
    }

    // The first VIP icon shows when any stay-over, due-in or due-out reservation has a non-empty
    // VIP integration list.
    val isVIP1 = space.stayOverReservations.any { it.attrVipIntegrationList.isNotEmpty() } ||
        space.dueInReservations.any { it.attrVipIntegrationList.isNotEmpty() } ||
        space.dueOutReservations.any { it.attrVipIntegrationList.isNotEmpty() }

    if (isVIP1) vipIntegration.setImageTint(tint)
    vipIntegration.visibility = if (isVIP1) View.VISIBLE else View.GONE

    // The second VIP icon follows the same rule, using the common VIP list.
    val isVIP2 = space.stayOverReservations.any { it.attrVipCommonList.isNotEmpty() } ||
        space.dueInReservations.any { it.attrVipCommonList.isNotEmpty() } ||
        space.dueOutReservations.any { it.attrVipCommonList.isNotEmpty() }
    if (isVIP2) vipCommon.setImageTint(tint)
    vipCommon.visibility = if (isVIP2) View.VISIBLE else View.GONE

    // A birthday counts when any guest birthday computed for any of the three reservation groups
    // falls on today's date.
    val hasBirthday =
        space.stayOverReservations.any { reservation -> reservation.calculateGuestsBirthday().any { it.isToday } } ||
            space.dueInReservations.any { reservation -> reservation.calculateGuestsBirthday().any { it.isToday } } ||
            space.dueOutReservations.any { reservation -> reservation.calculateGuestsBirthday().any { it.isToday } }
    if (hasBirthday) birthday.setImageTint(tint)
    birthday.visibility = if (hasBirthday) View.VISIBLE else View.GONE

    // The guest-in-room icon shows only with OCCUPIED_BY_GUEST and is tinted only in that case.
    guestInRoom.visibility =
        if (attributes.contains(OCCUPIED_BY_GUEST)) View.VISIBLE else View.GONE
    if (attributes.contains(OCCUPIED_BY_GUEST)) {
        guestInRoom.setImageTint(tint)
    }

    // Traces show when any reservation in any of the three groups has at least one trace. The
    // three checks can only set the flag, never clear it.
    var showTraces = false
    if (space.dueInReservations.any { it.traces.isNotEmpty() }) showTraces = true
    if (space.stayOverReservations.any { it.traces.isNotEmpty() }) showTraces = true
    if (space.dueOutReservations.any { it.traces.isNotEmpty() }) showTraces = true
    if (showTraces) traces.setImageTint(tint)
    traces.visibility = if (showTraces) View.VISIBLE else View.GONE


    // the state of the turn-down cleanup decides the indicator. With no turn-down cleanup it is
    // null, and the indicator stays hidden unless turn-down do-not-disturb is set.
    val turnDownCleanup = space.getCleanup(SpacesType.TurnDown)?.getCleanupState()
    // The turn-down indicator needs turn-down enabled both globally and for the group, and is
    // never shown on a turn-down tile itself. TURN_DOWN_DO_NOT_DISTURB shows the to-do icon before
    // the cleanup state is checked.
    turnDown.visibility =
        if (UserSettings.isTurnDownEnabled() &&
            UserSettings.isTurnDownEnabledForGroup() &&
            viewType != TURN_DOWN &&
            viewType != ALLOCATION_TURN_DOWN
        ) {
            if ((attributes.contains(TURN_DOWN_DO_NOT_DISTURB))) {
                turnDown.setImageAndTint(R.drawable.ic_turndown_todo, tint)
                View.VISIBLE
            } else {
                // UNCOMPLETED, IN_PROGRESS and PAUSED count as to-do, and DONE and APPROVED count
                // as done. Any other state hides the indicator.
                if (turnDownCleanup in listOf(
                        CleanupState.UNCOMPLETED,
                        CleanupState.IN_PROGRESS,
                        CleanupState.PAUSED
                    )
                ) {
                    turnDown.setImageAndTint(R.drawable.ic_turndown_todo, tint)
                    View.VISIBLE
                } else if (turnDownCleanup in listOf(
                        CleanupState.DONE,
                        CleanupState.APPROVED
                    )
                ) {
                    turnDown.setImageAndTint(R.drawable.ic_turndown_done, tint)
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        } else {
            View.GONE
        }

    // The corner shows for a DEPARTURE status, or for STAY_OVER when the space was empty or had a
    // departure earlier today.
    corner.visibility = if (
        space.status == Status.DEPARTURE.value ||
        (
            space.status == Status.STAY_OVER.value &&
                (
                    attributes.any { it == Attributes.WAS_EMPTY_TODAY } ||
                        attributes.any { it == Attributes.WAS_DEPARTURE_TODAY }
                    )
            )
    ) {
        // && binds tighter than ||, so the turn-down corner drawable is used for an INVALID space
        // in any view, or in a turn-down view without DO_NOT_DISTURB.
        corner.setImageResource(
            if (space.uiState == Space.UIState.INVALID || (
                viewType == TURN_DOWN || viewType == ALLOCATION_TURN_DOWN
                    ) && !attributes.contains(
                    DO_NOT_DISTURB
                )
            )
                R.drawable.ic_departure_turndown
            else
                R.drawable.ic_departure
        )
        // The outline rectangle runs from half the height above the view to half the width beyond
        // its right edge. Only the bottom-left rounded corner lies inside the view, so the clip
        // rounds just that corner. For a 24 by 24 view the rect is (0, -12, 36, 24).
        corner.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View?, outline: Outline?) {
                if (view != null) {
                    val rect = Rect(0, 0, view.width, view.height)
                    outline?.setRoundRect(
                        rect.left,
                        -rect.centerY(), rect.right + rect.centerX(), rect.bottom,
                        view.context.dimen(R.dimen.card_corner_radius)
                    )
                }
            }
        }
        // Without clipToOutline the outline would only shape the shadow and the corner image would
        // not be clipped.
        corner.clipToOutline = true
        View.VISIBLE
    } else {
        View.GONE
    }
    // Once the corner is visible the tint is recomputed with isPressed true. Only the guest icon
    // set below picks it up, because every earlier icon already received the unpressed tint. For
    // example, a DIRTY space with a corner gets a red guest icon.
    if (corner.visibility == View.VISIBLE) {
        tint = getSpaceIconTint(this@setSpace.context, space, viewType, true)
    }

    // Calculated status 8 marks an out-of-order space
    if (space.calculatedStatus == 8) {
        // setImageAndTint also makes the guest view visible, so this branch never hides it.
        guest.setImageAndTint(R.drawable.ic_blocked_room, tint)
    } else {
        // A stay-over reservation departing tomorrow takes priority over the plain stay-over guest
        // icon. Any other status hides the guest icon.
        guest.visibility = when {
            space.stayOverReservations.any { it.departure?.isTomorrow() == true } -> {
                guest.setImageAndTint(R.drawable.ic_departure_tomorrow, tint)
                View.VISIBLE
            }
            space.status == Status.STAY_OVER.value -> {
                guest.setImageAndTint(R.drawable.ic_guest, tint)
                View.VISIBLE
            }
            else -> View.GONE
        }
    }
}

/**
 * Binds the rectangular detail header for a space. Besides tinting each icon on screen, it stores
 * a tinted copy of each shown icon's drawable in shownIcons together with its translated label.
 * The map is only added to, never cleared, so the caller decides when to reset it.
 */
fun ConstraintLayout.setDetailsSpace(
    space: Space,
    languageId: String,
    shownIcons: MutableMap<Drawable, String>
) {
    val spaceName = findViewById<TextView>(R.id.room_number)
    val arrival = findViewById<ImageView>(R.id.arrival)
    val checkOut = findViewById<ImageView>(R.id.check_out)
    val eco = findViewById<ImageView>(R.id.eco)
    val checkRoomEmpty = findViewById<ImageView>(R.id.check_the_room)
    val bedLinen = findViewById<ImageView>(R.id.change_bed_linen)
    val noCleaning = findViewById<ImageView>(R.id.no_cleaning)
    val guest = findViewById<ImageView>(R.id.guest)
    val corner = findViewById<ImageView>(R.id.corner)
    val cancel = findViewById<ImageView>(R.id.cancel)
    val spaceType = findViewById<TextView>(R.id.line_2_title)

    // Both the name and the space-type label fall back to the literal "1" when no translation
    // exists for languageId.
    val spaceTitle = space.lang_title?.get(languageId) ?: "1"
    spaceName.text = spaceTitle
    val spaceTypeLabel = space.lang_space_type_title?.get(languageId) ?: "1"
    spaceType.text = spaceTypeLabel
    val attributes = space.attributes ?: emptyList()
    // The name size is forced to 16sp whatever the layout declares.
    spaceName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
    setSpaceColorRectangle(space)
    spaceName.setSpaceTextColorRectangle(space)
    spaceType.setSpaceTextColorRectangle(space)
    // The copies put into shownIcons are tinted primary (and ECO teal_green), independent of the
    // state-based tint the icon gets on screen.
    val testColor = ContextCompat.getColor(context, R.color.primary)
    val testColor_green = ContextCompat.getColor(context, R.color.teal_green)
    // Calculated status 8 marks an out-of-order space
    if (space.calculatedStatus == 8) {
        // For this status every attribute icon, the guest and the corner are hidden, and the
        // check-room slot shows the blocked-room icon in white. Nothing is added to shownIcons in
        // this branch.
        arrival.visibility = View.GONE
        checkOut.visibility = View.GONE
        eco.visibility = View.GONE
        guest.visibility = View.GONE
        bedLinen.visibility = View.GONE
        noCleaning.visibility = View.GONE
        corner.visibility = View.GONE
        checkRoomEmpty.setImageAndTint(R.drawable.ic_blocked_room, ContextCompat.getColor(context, R.color.white))
    } else {
        // The icon on screen gets the rectangle tint, while mutateAndTint puts a separate
        // primary-tinted copy with its label into the map. The copy is taken after the on-screen
        // tint is applied, so it is retinted to primary.
        arrival.visibility =
            if (attributes.contains(ARRIVAL)) {
                arrival.setSpaceIconTintRectangle(space)
                arrival.drawable?.mutateAndTint(testColor) {
                    shownIcons[it] =
                        TranslationUtil.getString(context, R.string.arrival)
                }
                View.VISIBLE
            } else {
                View.GONE
            }
        checkOut.visibility =
            if (attributes.contains(ABSENCE)) {
                checkOut.setSpaceIconTintRectangle(space)
                checkOut.drawable?.mutateAndTint(testColor) {
                    shownIcons[it] =
                        TranslationUtil.getString(context, R.string.consumption_guest_checked_out)
                }
                View.VISIBLE
            } else {
                View.GONE
            }

        if (space.calculatedStatus == 8) {
            checkRoomEmpty.setImageAndTint(
                R.drawable.ic_blocked_room,
                ContextCompat.getColor(context, R.color.white)
            )
        } else {
            // The check-room icon follows the same pattern, keyed to FOR_CHECK.
            checkRoomEmpty.visibility =
                if (attributes.contains(FOR_CHECK)) {
                    checkRoomEmpty.setSpaceIconTintRectangle(space)
                    checkRoomEmpty.drawable?.mutateAndTint(testColor) {
                        shownIcons[it] =
                            TranslationUtil.getString(context, R.string.space_check)
                    }
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
        bedLinen.visibility =
            if (attributes.contains(WASH_NEEDED)) {
                bedLinen.setSpaceIconTintRectangle(space)
                bedLinen.drawable?.mutateAndTint(testColor) {
                    shownIcons[it] =
                        TranslationUtil.getString(context, R.string.washneeded)
                }
                View.VISIBLE
            } else {
                View.GONE
            }
        // The no-cleaning icon is not re-tinted on screen. Only its copy in the map is tinted.
        noCleaning.visibility =
            if (attributes.contains(GUEST_DECLINED_CLEANING)) {
                noCleaning.drawable?.mutateAndTint(testColor) {
                    shownIcons[it] =
                        TranslationUtil.getString(context, R.string.guest_declined_cleaning)
                }
                View.VISIBLE
            } else {
                View.GONE
            }

        // The corner shows under the same status and attribute rules as in setSpace. Here only
        // INVALID selects the turn-down corner drawable, since this layout has no view type.
        corner.visibility = if (
            space.status == Status.DEPARTURE.value ||
            (
                space.status == Status.STAY_OVER.value &&
                    (
                        attributes.any { it == Attributes.WAS_EMPTY_TODAY } ||
                            attributes.any { it == Attributes.WAS_DEPARTURE_TODAY }
                        )
                )
        ) {
            corner.visibility = View.VISIBLE
            corner.setImageResource(
                if (space.uiState == Space.UIState.INVALID)
                    R.drawable.ic_departure_turndown
                else
                    R.drawable.ic_departure
            )
            // The map entry is built from whichever corner drawable was just set.
            corner.drawable?.mutateAndTint(testColor) {
                shownIcons[it] =
                    TranslationUtil.getString(context, R.string.departure)
            }
            View.VISIBLE
        } else {
            View.GONE
        }
        // Whether the corner is visible decides the guest icon's tint: passed as isPressed, it
        // switches the guest icon to the state color, as setSpace does.
        val isCornerVisble = corner.visibility == View.VISIBLE

        // A reservation departing tomorrow takes priority over the stay-over guest icon. Otherwise
        // the guest icon is hidden and gets no map entry.
        when {
            space.stayOverReservations.any { it.departure?.isTomorrow() == true } -> {
                guest.showImageInSpaceRectangle(space, R.drawable.ic_departure_tomorrow, isPressed = isCornerVisble)
                guest.drawable?.mutateAndTint(testColor) {
                    shownIcons[it] =
                        TranslationUtil.getString(context, R.string.departure_tomorrow)
                }
            }
            space.status == Status.STAY_OVER.value -> {
                guest.showImageInSpaceRectangle(space, R.drawable.ic_guest, isPressed = isCornerVisble)
                guest.drawable?.mutateAndTint(testColor) {
                    shownIcons[it] =
                        TranslationUtil.getString(context, R.string.guest_in_space)
                }
            }
            else -> guest.visibility = View.GONE
        }

        // ECO needs both the permission and the attribute. Its map copy is tinted teal_green
        // rather than primary.
        eco.visibility =
            if (UserSettings.canSeeSpaceAttributeECO() && attributes.contains(ECO)) {
                eco.setSpaceIconTintRectangle(space)
                eco.drawable?.mutateAndTint(testColor_green) {
                    shownIcons[it] =
                        TranslationUtil.getString(context, R.string.common_eco)
                }
                View.VISIBLE
            } else {
                View.GONE
            }
    }
    // DIRTY shows a cancel mark and the cleaned or approval states show a check. For null the
    // drawable already in the view is kept, while the tint below is still updated.
    val icon = when (space.getCleannessType()) {
        Cleanness.DIRTY -> {
            R.drawable.ic_cancel
        }
        Cleanness.CLEANED,
        Cleanness.FOR_APPROVAL,
        Cleanness.FOR_APPROVAL_SECOND -> {
            R.drawable.ic_check
        }
        null -> {
            null
        }
    }
    icon?.let { cancel.setImageResource(icon) }
    cancel.setSpaceIconTintRectangle(space)
}

/**
 * Maps calculatedStatus to a translated label. 5 and 6 both give the departure text, and any value
 * outside 1 to 8 gives an empty string.
 */
fun Space.getSpaceStatusTranslation(context: Context): String? = when (this.calculatedStatus) {
    1 -> TranslationUtil.getString(context, R.string.empty)
    2 -> TranslationUtil.getString(context, R.string.stayover)
    3 -> TranslationUtil.getString(context, R.string.arrival)

    4 -> TranslationUtil.getString(
        context,
        R.string.space_filter_status_arrived
    )
    5 -> TranslationUtil.getString(context, R.string.departure)
    6 -> TranslationUtil.getString(context, R.string.departure)
    7 -> TranslationUtil.getString(context, R.string.cleaning)
    8 -> TranslationUtil.getString(context, R.string.outoforder)
    else -> ""
}

/**
 * Matches this string against the Cleanness values and returns the translated label, with an empty
 * string for anything unmatched.
 */
fun String.getSpaceCleannessTranslation(context: Context): String? = when (this) {
    Cleanness.CLEANED.value -> TranslationUtil.getString(context, R.string.cleaned)
    Cleanness.FOR_APPROVAL.value -> TranslationUtil.getString(context, R.string.cleanness_approval)
    Cleanness.FOR_APPROVAL_SECOND.value -> TranslationUtil.getString(
        context,
        R.string.cleanness_approval_second
    )
    Cleanness.DIRTY.value -> TranslationUtil.getString(context, R.string.dirty)
    else -> ""
}

/**
 * Formats "dd.MM - dd.MM" in the given locale. A null departure is passed to String.format as null
 * and printed as the text null.
 */
fun Reservation.getStayDurationText(locale: Locale) = String.format(
    "%s - %s",
    this.arrival.formatDateShort(locale),
    this.departure?.formatDateShort(locale)
)

/**
 * Resolves the color resource as a ColorStateList and uses it as the background tint.
 */
fun View.setBackgroundTintRes(@ColorRes color: Int) {
    backgroundTintList = ContextCompat.getColorStateList(context, color)
}

/**
 * A null color removes the background tint instead of setting one.
 */
fun View.setBackgroundTint(@ColorInt color: Int?) {
    backgroundTintList = color?.run { ColorStateList.valueOf(this) }
}

fun TextView.setTextColorRes(@ColorRes color: Int) {
    setTextColor(ContextCompat.getColor(context, color))
}

/**
 * Treats both null and 0 as no tint, which clears any existing image tint. Any other value is
 * resolved from the color resource first.
 */
fun ImageView.setImageAndTintRes(
    @DrawableRes imageResource: Int,
    @ColorRes tint: Int?
) {
    setImageAndTint(
        imageResource, if (tint != null && tint != 0) ContextCompat.getColor(context, tint) else null
    )
}

/**
 * Always makes the image visible. With a null tint the imageTintList is cleared, so the drawable
 * shows in its own colors. setSpace relies on this to show an icon and tint it in one call.
 */
fun ImageView.setImageAndTint(@DrawableRes imageResource: Int, @ColorInt tint: Int? = null) {
    visibility = View.VISIBLE
    setImageResource(imageResource)
    this.imageTintList = tint?.run { ColorStateList.valueOf(this) }
}

/**
 * Resolves the color resource to a color int and applies it through setImageTint.
 */
fun ImageView.setImageTintRes(@ColorRes color: Int) {
    val colorValue = ContextCompat.getColor(context, color)
    setImageTint(colorValue)
}

fun ImageView.setImageTint(@ColorInt color: Int) {
    imageTintList = ColorStateList.valueOf(color)
}

/**
 * Shows the image only when isVisible is true and a resource is given. In that case it applies the
 * tint (null clears it), sets the image and, if size is given, resizes the view to a square. When
 * hidden, the image, tint and size are left as they were.
 */
fun ImageView.setVisibilityImageAndTint(
    isVisible: Boolean,
    @DrawableRes resource: Int?,
    tint: ColorStateList?,
    size: Int?
) {

    visibility = if (isVisible && resource != null) {
        imageTintList = tint
        setImageResource(resource)
        size?.run { resizeView(this) }
        View.VISIBLE
    } else {
        View.GONE
    }
}

/**
 * Same as setVisibilityImageAndTint but keeps the current drawable, changing only tint, size and
 * visibility.
 */
fun ImageView.setVisibilityAndTint(
    isVisible: Boolean,
    tint: ColorStateList?,
    size: Int?
) {

    visibility = if (isVisible) {
        imageTintList = tint
        size?.run { resizeView(this) }
        View.VISIBLE
    } else {
        View.GONE
    }
}

/**
 * Clears any Glide request bound to this view, cancelling a pending load before the view is
 * reused.
 */
fun ImageView.cancelGlideLoad() {
    Glide.with(context).clear(this)
}

/**
 * A local photo is loaded from its file URI. An uploaded one is loaded through an authorized
 * GlideUrl for either the thumbnail or the full image. The optional listener is attached to either
 * request before loading into imageView.
 */
fun PhotoFile.loadPhotoFile(imageView: ImageView, sharedPreferences: SharedPreferences, isThumb: Boolean = false, listener: RequestListener<Drawable>? = null) {
    val glide = Glide.with(imageView.context)
    val request: RequestBuilder<Drawable>
    = when (this) {
        is PhotoFile.Local -> glide.load(fileUri)
        is PhotoFile.Uploaded -> if (isThumb) glide.load(getThumbGlideUrl(userFile, sharedPreferences)) else glide.load(getFullGlideUrl(userFile, sharedPreferences))
    }

    request
        .listener(listener)
        .into(imageView)
}

/**
 * Loads an authorized URL into this view. On success it clears the image tint so a tint used for a
 * placeholder icon does not color the photo, and returns false so Glide still sets the image.
 */
fun ImageView.loadWithGlide(glideUrl: GlideUrl, onError: (() -> Unit)?) {

    val imageListener = object : RequestListener<Drawable> {
        override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            resource?.let {
                this@loadWithGlide.imageTintList = null
            }
            return false // If false then the target will set image
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean
        ): Boolean {
            // trigger on fail
            onError?.invoke()
            // onError runs first on every failure. When an exception is present it is logged and
            // true is returned, which tells Glide the failure is handled and stops the target's
            // own failure handling. With no exception, false lets Glide proceed as usual.
            return e?.let {
                LogError(e, "GLIDE DOWNLOAD failed ${it.localizedMessage}  ${it.rootCauses}")
                true
            } ?: false
        }
    }
    Glide.with(this.context)
        .load(glideUrl)
        .listener(imageListener)
        .into(this)
}

/**
 * Returns null when there is no file. Otherwise the access token and realm are read from
 * preferences on each call, so a new token is used as soon as it is stored.
 */
fun getFullGlideUrl(file: UserFile?, sharedPreferences: SharedPreferences): GlideUrl? {
    return file?.let {
        getGlideUrl(
            url = it.getFullUrl(sharedPreferences),
            authorization = getAccessToken(sharedPreferences),
            realm = getFirestoreRealm(sharedPreferences)
        )
    }
}

/**
 * Same as getFullGlideUrl but for the file's thumbnail URL.
 */
fun getThumbGlideUrl(file: UserFile?, sharedPreferences: SharedPreferences): GlideUrl? {
    return file?.let {
        getGlideUrl(
            url = it.getThumbUrl(sharedPreferences),
            authorization = getAccessToken(sharedPreferences),
            realm = getFirestoreRealm(sharedPreferences)
        )
    }
}

/**
 * Builds a GlideUrl that sends the Authorization header both through LazyHeaders and through the
 * getHeaders override, with the same value in each. For realm A and url U the cache key is "A:U",
 * so equal URLs from different realms are cached separately.
 */
fun getGlideUrl(
    url: String,
    authorization: String,
    realm: String? = null
): GlideUrl {
    return object : GlideUrl(url, LazyHeaders.Builder().addHeader("Authorization", authorization).build()) {
        // The cache key leaves out the token, so images stay cached after the token changes
        override fun getCacheKey(): String = if (realm != null) "$realm:$url" else url

        override fun getHeaders(): Map<String, String> = mapOf("Authorization" to authorization)
    }
}

/**
 * Same loading path as loadWithGlide but crops to a circle. A failure is only logged and there is
 * no error callback.
 */
fun ImageView.loadWithGlideCircle(glideUrl: GlideUrl) {

    val imageListener = object : RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean
        ): Boolean {
            return e?.let {
                LogError(e, "GLIDE DOWNLOAD failed ${it.localizedMessage}  ${it.rootCauses}")
                true
            } ?: false
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            resource?.let {
                this@loadWithGlideCircle.imageTintList = null
            }
            return false // If false then the target will set image
        }
    }

    Glide.with(this.context)
        .load(glideUrl)
        .listener(imageListener)
        .apply(RequestOptions.circleCropTransform())
        .into(this)
}

/**
 * Puts a filter_selected color foreground over the layout when selected and removes it otherwise,
 * then passes the same flag to filterSelectedImage.
 */
fun FrameLayout.filterSelectedForeground(selected: Boolean) {
    foreground = when (selected) {
        true -> context.getDrawable(R.color.filter_selected)
        false -> null
    }
    filterSelectedImage(selected)
}

/**
 * Returns a string resource id. Low, Medium and High match their own titles. Any other priority
 * value, including unknown ones, gets the Urgent title.
 */
fun Assignment.getPriorityText(shortName: Boolean) = when (priority) {
    AssignmentPriority.Low.value -> if (shortName) AssignmentPriority.Low.shortTitleResId else AssignmentPriority.Low.titleResId
    AssignmentPriority.Medium.value -> if (shortName) AssignmentPriority.Medium.shortTitleResId else AssignmentPriority.Medium.titleResId
    AssignmentPriority.High.value -> if (shortName) AssignmentPriority.High.shortTitleResId else AssignmentPriority.High.titleResId
    else -> if (shortName) AssignmentPriority.Urgent.shortTitleResId else AssignmentPriority.Urgent.titleResId
}
/**
 * Low priority uses primary text. Every other priority, including unknown values, uses white text.
 */
@ColorRes
fun Assignment.getPriorityTextColorRes() = when (priority) {
    AssignmentPriority.Low.value -> R.color.primary
    AssignmentPriority.Medium.value -> R.color.white
    AssignmentPriority.High.value -> R.color.white
    else -> R.color.white
}
/**
 * Background tint to pair with the text color: gray_dark for Low, blue_dark for Medium and red for
 * High and everything else.
 */
@ColorRes
fun Assignment.getPriorityBgTintRes() = when (priority) {
    AssignmentPriority.Low.value -> R.color.gray_dark
    AssignmentPriority.Medium.value -> R.color.blue_dark
    AssignmentPriority.High.value -> R.color.red
    else -> R.color.red
}

/**
 * Picks the state icon for an assignment, or only for a state when assignment is null. In that
 * case state changes count as allowed and urgency is not checked. MinibarCheck, CosmeticsCheck and
 * SpaceCheck tags are tested in that order, and those icons only tell DONE apart from every other
 * state. For example, a MinibarCheck assignment in SUBMITTED that may be changed gets
 * ic_minibar_empty_submitted.
 */
@DrawableRes
fun getAssignmentStateIconResId(
    assignment: Assignment? = null,
    space: Space? = null,
    state: State? = assignment?.state
): Int? {
    val canChangeState = (
        assignment == null || UserAssignmentSettings.canChangeAssignmentState(assignment.assignmentType)
        )
    if (assignment?.tags?.toList()?.contains(AssignmentTag.MinibarCheck.value) == true) {
        return if (state == State.DONE) {
            if (canChangeState) R.drawable.ic_minibar_empty_done else R.drawable.ic_minibar_empty_done_disabled
        } else {
            if (canChangeState) R.drawable.ic_minibar_empty_submitted else R.drawable.ic_minibar_empty_submitted_disabled
        }
    } else if (assignment?.tags?.toList()?.contains(AssignmentTag.CosmeticsCheck.value) == true) {
        return if (state == State.DONE) {
            if (canChangeState) R.drawable.ic_cosmetics_empty_done else R.drawable.ic_cosmetics_empty_done_disabled
        } else {
            if (canChangeState) R.drawable.ic_cosmetics_empty_submitted else R.drawable.ic_cosmetics_empty_submitted_disabled
        }
    } else if (assignment?.tags?.toList()?.contains(AssignmentTag.SpaceCheck.value) == true) {
        return if (state == State.DONE) {
            if (canChangeState) R.drawable.ic_menu_rooms_done else R.drawable.ic_menu_rooms_done_disabled
        } else {
            if (canChangeState) R.drawable.ic_menu_rooms_submitted else R.drawable.ic_menu_rooms_submitted_disabled
        }
    } else {
        // For untagged assignments an urgent one always gets the disabled icon, even when the user
        // may change its state.
        val enabledState = canChangeState && assignment?.isUrgent != true
        return when (state) {
            State.DONE -> {
                if (enabledState) R.drawable.ic_assignment_state_done else R.drawable.ic_assignment_state_done_disabled
            }
            State.FIXED -> {
                if (enabledState) R.drawable.ic_assignment_state_fixed else R.drawable.ic_assignment_state_fixed_disabled
            }
            State.APPROVED -> {
                if (enabledState) R.drawable.ic_assignment_state_approved else R.drawable.ic_assignment_state_approved_disabled
            }
            State.ARCHIVED -> {
                if (enabledState) R.drawable.ic_assignment_state_arhived else R.drawable.ic_assignment_state_arhived_disabled
            }
            // For SUBMITTED the icon depends on the action available to the user. A null action
            // state, which happens only without an assignment, uses the submitted icon.
            State.SUBMITTED -> {
                when (assignment?.getAssignmentItemActionState(space)) {
                    AssignmentItemActionState.SELF_ASSIGN,
                    AssignmentItemActionState.SELF_ASSIGN_NO_CONFIRMATION,
                    AssignmentItemActionState.REASSIGNED_DIALOG -> {
                        if (enabledState) R.drawable.ic_assignment_state_approved_submitted else R.drawable.ic_assignment_state_approved_submitted_disabled
                    }
                    AssignmentItemActionState.CHANGE_STATE_DIALOG,
                    AssignmentItemActionState.DIRECTLY_TO_REASSIGN,
                    AssignmentItemActionState.SELECT_ORDER,
                    AssignmentItemActionState.ON_HOLD -> {
                        if (enabledState) R.drawable.ic_assignment_assign_to_user else R.drawable.ic_assignment_assign_to_user_disabled
                    }
                    null -> {
                        if (enabledState) R.drawable.ic_assignment_state_approved_submitted else R.drawable.ic_assignment_state_approved_submitted_disabled
                    }
                }
            }
            else -> null
        }
    }
}

/**
 * Mirrors getAssignmentStateIconResId for a known assignment, so the two must be changed together.
 * It also returns whether the state can be changed. Tagged assignments report canChangeState
 * without the urgency check, and states outside the listed ones return false to 0.
 */
fun Assignment.getStateImageRes(space: Space?): Pair<Boolean, Int> {
    val canChangeState = UserAssignmentSettings.canChangeAssignmentState(assignmentType)
    if (tags?.toList()?.contains(AssignmentTag.MinibarCheck.value) == true) {
        return canChangeState to (
            if (state == State.DONE) {
                if (canChangeState) R.drawable.ic_minibar_empty_done else R.drawable.ic_minibar_empty_done_disabled
            } else {
                if (canChangeState) R.drawable.ic_minibar_empty_submitted else R.drawable.ic_minibar_empty_submitted_disabled
            }
            )
    } else if (tags?.toList()?.contains(AssignmentTag.CosmeticsCheck.value) == true) {
        return canChangeState to (
            if (state == State.DONE) {
                if (canChangeState) R.drawable.ic_cosmetics_empty_done else R.drawable.ic_cosmetics_empty_done_disabled
            } else {
                if (canChangeState) R.drawable.ic_cosmetics_empty_submitted else R.drawable.ic_cosmetics_empty_submitted_disabled
            }
            )
    } else if (tags?.toList()?.contains(AssignmentTag.SpaceCheck.value) == true) {
        return canChangeState to (
            if (state == State.DONE) {
                if (canChangeState) R.drawable.ic_menu_rooms_done else R.drawable.ic_menu_rooms_done_disabled
            } else {
                if (canChangeState) R.drawable.ic_menu_rooms_submitted else R.drawable.ic_menu_rooms_submitted_disabled
            }
            )
    } else {
        val enabledState = canChangeState && isUrgent != true
        return enabledState to when (state) {
            State.DONE -> {
                if (enabledState) R.drawable.ic_assignment_state_done else R.drawable.ic_assignment_state_done_disabled
            }
            State.FIXED -> {
                if (enabledState) R.drawable.ic_assignment_state_fixed else R.drawable.ic_assignment_state_fixed_disabled
            }
            State.APPROVED -> {
                if (enabledState) R.drawable.ic_assignment_state_approved else R.drawable.ic_assignment_state_approved_disabled
            }
            State.ARCHIVED -> {
                if (enabledState) R.drawable.ic_assignment_state_arhived else R.drawable.ic_assignment_state_arhived_disabled
            }
            State.SUBMITTED -> {
                when (getAssignmentItemActionState(space = space)) {
                    AssignmentItemActionState.SELF_ASSIGN,
                    AssignmentItemActionState.SELF_ASSIGN_NO_CONFIRMATION,
                    AssignmentItemActionState.REASSIGNED_DIALOG -> {
                        if (enabledState) R.drawable.ic_assignment_state_approved_submitted else R.drawable.ic_assignment_state_approved_submitted_disabled
                    }
                    AssignmentItemActionState.CHANGE_STATE_DIALOG,
                    AssignmentItemActionState.DIRECTLY_TO_REASSIGN,
                    AssignmentItemActionState.SELECT_ORDER,
                    AssignmentItemActionState.ON_HOLD -> {
                        if (enabledState) R.drawable.ic_assignment_assign_to_user else R.drawable.ic_assignment_assign_to_user_disabled
                    }
                }
            }
            else -> return false to 0
        }
    }
}

/**
 * Builds the text "label:time" about the due date, or null when there is no due date or no
 * context. For DONE or ARCHIVED it measures from the completion time (or now, if that is missing)
 * and reports completed before or after due. Otherwise it measures from now and reports time
 * remaining or behind.
 */
fun Assignment.calculateDueTime(context: Context?): String? {
    val due = this.due
    if (due == null || context == null) return null
    val now = Timestamp.now()

    val complete = when {
        state == State.DONE || state == State.ARCHIVED -> (completed?.toDate() ?: now.toDate())
        else -> now.toDate()
    }
    val diff = due.toDate().time - complete.time
    // The TimeUnit conversions truncate toward zero, so each unit is a whole count and keeps the
    // sign of diff.
    val minutes = TimeUnit.MILLISECONDS.toMinutes(diff)
    val hours = TimeUnit.MILLISECONDS.toHours(diff)
    val days = TimeUnit.MILLISECONDS.toDays(diff)
    val time = when {
        state == State.DONE || state == State.ARCHIVED -> {
            if (diff < 0) {
                TranslationUtil.getString(context, R.string.completed_after_due)
            } else {
                TranslationUtil.getString(context, R.string.completed_before_due)
            }
        }
        diff < 0 -> {
            TranslationUtil.getString(context, R.string.behinds)
        }
        else -> {
            TranslationUtil.getString(context, R.string.time_remaining)
        }
    }
    // The hours and minutes are reduced to what is left after whole days and hours. For a due time
    // 1 day 3 hours 20 minutes ahead, diff is 98,400,000 ms: minutes 1640, hours 27, days 1,
    // giving 3 hours and 20 minutes, so the result is "remaining:1d 3h 20 m".
    val averageHours = hours - days * 24
    val averageMinutes = minutes % 60

    // Negative differences keep their sign in every part. For example, 90 minutes overdue gives
    // hours -1, days 0 and minutes -90 % 60 = -30, so the text reads "behind:-1h -30m".
    return when {
        Math.abs(days) > 0 && Math.abs(hours) > 0 -> String.format("%s:%sd %sh %s m", time, days, averageHours, averageMinutes)
        Math.abs(hours) > 0 -> String.format("%s:%sh %sm", time, averageHours, averageMinutes)
        else -> String.format("%s:%sm", time, averageMinutes)
    }
}

/**
 * On hold wins over everything. An assignment that is already assigned, or assigned to the maid of
 * the space's default cleanup, allows neither self-assign nor reassign and ends in
 * CHANGE_STATE_DIALOG. Otherwise the two permissions choose between REASSIGNED_DIALOG, SELF_ASSIGN
 * and DIRECTLY_TO_REASSIGN. These five are its only results.
 */
fun Assignment.getAssignmentItemActionState(space: Space?): AssignmentItemActionState {
    if (on_hold != null) return AssignmentItemActionState.ON_HOLD
    val isAssignedToMaid =
        isAssigned || isAssignedToMaid(space?.getDefaultCleanup())
    val canSelfAssign =
        !isAssignedToMaid && UserAssignmentSettings.canSelfAssign(assignmentType)
    val canReassign =
        !isAssignedToMaid && UserAssignmentSettings.canReassign(assignmentType)

    return when {
        canSelfAssign && canReassign -> AssignmentItemActionState.REASSIGNED_DIALOG
        canSelfAssign -> AssignmentItemActionState.SELF_ASSIGN
        canReassign -> AssignmentItemActionState.DIRECTLY_TO_REASSIGN
        else -> {
            AssignmentItemActionState.CHANGE_STATE_DIALOG
        }
    }
}

/**
 * True when the event type equals the noticeboard message notification type.
 */
val Event.isNotice: Boolean get() = this.type == NotificationType.NoticeboardMessage.type

/**
 * One icon per assignment type. The when is an expression, so a new AssignmentType will not
 * compile without an entry here.
 */
@DrawableRes
fun Assignment.getTypeIconResId() = when (assignmentType) {
    AssignmentType.Task -> R.drawable.ic_tasks_empty
    AssignmentType.Repair -> R.drawable.ic_repairs_empty
    AssignmentType.FlawCleaning -> R.drawable.ic_clean_issue_empty
    AssignmentType.Issue -> R.drawable.ic_inspection
    AssignmentType.RoomOrder -> R.drawable.ic_food
}

/**
 * DONE shows the done-by label with the assignee's name. Every other state shows the submitted-by
 * label with the name of the user who assigned it.
 */
fun Context.getAssignmentUserText(state: State, assignedBy: FlexUser?, assignedTo: FlexUser?) = when (state) {
    State.DONE -> String.format(
        "%s %s",
        TranslationUtil.getString(this, R.string.done_by),
        assignedTo?.getFullName(this)
    )
    else -> String.format(
        "%s %s",
        TranslationUtil.getString(this, R.string.submitted_by),
        assignedBy?.getFullName(this)
    )
}

/**
 * An explicit state overrides the assignment's own state, and with neither, the result is null.
 * DONE, FIXED, APPROVED and ARCHIVED use the state's own title. SUBMITTED without an assignment
 * uses its title, and with one it reads as submitted or unassigned depending on the action state.
 * Other states give null.
 */
fun Context.getAssignmentState(assignment: Assignment? = null, space: Space? = null, state: State? = null) = (state ?: assignment?.state)?.let { itemState ->
    when (itemState) {
        State.DONE,
        State.FIXED,
        State.APPROVED,
        State.ARCHIVED -> TranslationUtil.getString(this, itemState.titleResId)
        State.SUBMITTED -> {
            val value = assignment?.getAssignmentItemActionState(space = space)
            if (value == null) {
                TranslationUtil.getString(this, itemState.titleResId)
            } else {
                when (value) {
                    AssignmentItemActionState.SELF_ASSIGN,
                    AssignmentItemActionState.SELF_ASSIGN_NO_CONFIRMATION,
                    AssignmentItemActionState.REASSIGNED_DIALOG -> {
                        TranslationUtil.getString(this, R.string.assignment_state_submitted)
                    }
                    AssignmentItemActionState.CHANGE_STATE_DIALOG,
                    AssignmentItemActionState.DIRECTLY_TO_REASSIGN,
                    AssignmentItemActionState.SELECT_ORDER,
                    AssignmentItemActionState.ON_HOLD -> {
                        TranslationUtil.getString(this, R.string.unassigned)
                    }
                }
            }
        }
        else -> null
    }
}

/**
 * Clips the view to the oval inscribed in its current bounds. The provider reads width and height
 * each time the outline is requested, so it follows later size changes. Passing clip false keeps
 * the outline for shadows only.
 */
fun View.outlineOval(clip: Boolean = true) {

    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            view?.let {
                val rect = Rect(0, 0, it.width, it.height)
                outline?.setOval(rect)
            }
        }
    }
    clipToOutline = clip
}

/**
 * Same as outlineOval but with a rounded rectangle of the given radius covering the whole view.
 */
fun View.outlineRoundRect(radius: Float, clip: Boolean = true) {

    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            view?.let {
                val rect = Rect(0, 0, it.width, it.height)
                outline?.setRoundRect(rect, radius)
            }
        }
    }
    clipToOutline = clip
}

/**
 * Passes a new, mutated copy made from the drawable's constant state to block, so changes to the
 * copy do not reach the drawable shown in a view or others sharing that state. With a null
 * drawable or no constant state the block never runs.
 */
fun Drawable?.mutate(block: (Drawable) -> Unit) {
    this?.constantState?.newDrawable()?.mutate()?.let { block(it) }
}

/**
 * Tints the copy before handing it to block, which is how setDetailsSpace stores recolored icons
 * without touching the ones on screen.
 */
fun Drawable?.mutateAndTint(@ColorInt tint: Int, block: (Drawable) -> Unit) {
    mutate {
        DrawableCompat.setTint(it, tint)
        block(it)
    }
}

/**
 * Resolves the color resource and sets it as a single-color background tint.
 */
fun View.tintBackgroundRes(@ColorRes resource: Int) = tintBackground(ContextCompat.getColor(context, resource))
fun View.tintBackground(@ColorInt resource: Int) { backgroundTintList = ColorStateList.valueOf(resource) }
/**
 * When guest names may be shown it joins first and last name with a space, using Kotlin templates,
 * so a null part appears as the text null. Otherwise it returns unknownGuestName.
 */
fun Guest.getFullName(unknownGuestName: String) =
    if (UserSettings.canSeeGuestName()) "$firstname $lastname" else unknownGuestName

/**
 * Hides both name parts when guest names may not be shown, then applies the shared rules in the
 * private getFullName. With names hidden the result is always unknownText.
 */
fun Guest.getFullName(context: Context, unknownText: String = TranslationUtil.getString(context, R.string.unknown)): String {
    val canSeeGuestName = UserSettings.canSeeGuestName()
    return getFullName(
        firstName = firstname.takeIf { canSeeGuestName },
        lastName = lastname.takeIf { canSeeGuestName },
        unknownStr = unknownText
    )
}

/**
 * Every formatter below creates a new SimpleDateFormat for the pattern and locale on each call.
 * The Context overloads take the locale from getDateLocale.
 */
fun Timestamp.formatTimeShort(locale: Locale) = this.toDate().formatTimeShort(locale)
fun Date.formatTimeShort(locale: Locale) = formatDateObject("HH:mm", locale)
fun Timestamp.formatTime(context: Context) = formatTime(context.getDateLocale())
fun Timestamp.formatTime(locale: Locale) = this.toDate().formatTime(locale)
fun Date.formatTime(locale: Locale) = formatDateObject("HH:mm", locale)

fun Timestamp.formatDate(locale: Locale) = this.toDate().formatDate(locale)
fun Date.formatDate(locale: Locale) = formatDateObject("dd.MM.yy", locale)
fun Timestamp.formatDateShort(context: Context) = formatDateShort(context.getDateLocale())
fun Timestamp.formatDateShort(locale: Locale) = this.toDate().formatDateShort(locale)
fun Date.formatDateShort(locale: Locale) = formatDateObject("dd.MM", locale)

fun Timestamp.formatDateTime(context: Context) = formatDateTime(context.getDateLocale())
fun Timestamp.formatDateTime(locale: Locale) = this.toDate().formatDateTime(locale)
fun Date.formatDateTime(locale: Locale) = formatDateObject("dd.MM.yy HH:mm", locale)
fun Timestamp.formatDateTimeShort(locale: Locale) = this.toDate().formatDateTimeShort(locale)
fun Date.formatDateTimeShort(locale: Locale) = formatDateObject("dd.MM HH:mm", locale)
fun Timestamp.formatDateTimeFull(context: Context) = formatDateTimeFull(context.getDateLocale())
fun Timestamp.formatDateTimeFull(locale: Locale) = this.toDate().formatDateTimeFull(locale)
fun Date.formatDateTimeFull(locale: Locale) = formatDateObject("dd.MM.yyyy HH:mm", locale)

fun Timestamp.isToday() = this.toDate().isToday()
fun Timestamp.isTomorrow() = this.toDate().isTomorrow()
/**
 * DateUtils.isToday compares against the current day in the device's time zone.
 */
fun Date.isToday() = DateUtils.isToday(time)
/**
 * Moving the time back by exactly one day and asking whether that is today tells whether the
 * original time falls on tomorrow's date.
 */
fun Date.isTomorrow() = DateUtils.isToday(time - DateUtils.DAY_IN_MILLIS)
fun Timestamp.isThisYear() = this.toDate().isThisYear()
/**
 * Compares the calendar year of this date with the current year, using one Calendar in the default
 * time zone for both reads.
 */
fun Date.isThisYear(): Boolean {
    val calendar = Calendar.getInstance()
    calendar.time = this
    val date1year = calendar.get(Calendar.YEAR)
    calendar.timeInMillis = System.currentTimeMillis()
    val currentYear = calendar.get(Calendar.YEAR)
    return date1year == currentYear
}

private fun Date.formatDateObject(pattern: String, locale: Locale): String = SimpleDateFormat(pattern, locale).format(this)

/**
 * A null user gives unknownUserText. A system admin is tagged with systemAdminText before the
 * active check, so an inactive admin still shows as system. A missing last name becomes an empty
 * string, so an active user with only a first name gets a trailing space.
 */
fun IFlexUser?.getFullName(
    context: Context,
    unknownUserText: String =
        TranslationUtil.getString(context, R.string.unknown),
    notActiveText: String =
        TranslationUtil.getString(context, R.string.inactive),
    systemAdminText: String =
        TranslationUtil.getString(context, R.string.system)
): String {
    return when {
        this == null -> unknownUserText
        this.isSystemAdmin -> String.format("%s %s (%s)", firstname, lastname ?: "", systemAdminText)
        !this.isUserActive -> String.format("%s %s (%s)", firstname, lastname ?: "", notActiveText)
        else -> "$firstname ${lastname ?: ""}"
    }
}

/**
 * Uses the owner's first and last name fields with the shared blank-name rules.
 */
fun LoFoModel.getOwnerName(
    context: Context,
    unknownText: String = TranslationUtil.getString(context, R.string.unknown)
): String {
    return getFullName(ownerFirstName, ownerLastName, unknownText)
}

/**
 * Both parts present gives "first last". A present first name with a blank last name gives the
 * first name alone. A blank first name gives unknownStr even when a last name exists.
 */
private fun getFullName(
    firstName: String?,
    lastName: String?,
    unknownStr: String
): String {
    return if (firstName.isNullOrBlank() || lastName.isNullOrBlank()) {
        if (firstName.isNullOrBlank()) {
            unknownStr
        } else {
            firstName
        }
    } else {
        String.format("%s %s", firstName, lastName)
    }
}

/**
 * Same as Guest.getFullName with context: both parts are dropped when guest names may not be
 * shown, so the result is then the unknown text.
 */
fun SelectGuestsFragment.SavedDataItem.getFullName(
    context: Context,
    unknownText: String = TranslationUtil.getString(context, R.string.unknown)
): String {
    val canSeeGuestName = UserSettings.canSeeGuestName()
    return getFullName(
        firstName = firstName.takeIf { canSeeGuestName },
        lastName = lastName.takeIf { canSeeGuestName },
        unknownText
    )
}

/**
 * Formats a byte count with one decimal place, using powers of 1000 with SI prefixes or powers of
 * 1024 with binary prefixes such as "Ki". The sign of the input is kept, so -1536 gives "-1.5
 * KiB". String.format uses the default locale, so the decimal separator may be a comma.
 */
@Strictfp
fun humanReadableByteCount(bytes: Long, si: Boolean = false): String {
    val unit = if (si) 1000 else 1024
    // abs(Long.MIN_VALUE) overflows and stays negative, so that single value is replaced by
    // Long.MAX_VALUE before the size is compared.
    val absRepresentation = if (bytes == Long.MIN_VALUE) Long.MAX_VALUE else abs(bytes)
    // Magnitudes below one unit are printed as whole bytes, for example 999 with si true gives
    // "999 B".
    if (absRepresentation < unit) return "$bytes B"
    // The exponent is the truncated logarithm to base unit. For 1536 bytes with base 1024 this is
    // 1.058, so 1.
    var exp = (ln(absRepresentation.toDouble()) / ln(unit.toDouble())).toInt()
    // th is unit^exp times (unit − 0.05), rounded up. A magnitude at or above it would round to
    // the full unit (such as 1024.0) in the current prefix, so the exponent is raised. For
    // 1,048,575 bytes with base 1024, exp is 1 and th is 1,048,525, so exp becomes 2 and the
    // result is "1.0 MiB" rather than "1024.0 KiB".
    val th = ceil(unit.toDouble().pow(exp) * (unit - 0.05)).toLong()
    // exp stops rising at 6, the last prefix in the table.
    if (exp < 6 && absRepresentation >= th - if (th and 0xfffL == 0xd00L) 51L else 0L) exp++
    val pre = (if (si) "kMGTPE" else "KMGTPE")[exp - 1].toString() + if (si) "" else "i"
    var value = bytes
    // The prefix is already chosen, so for exp 5 or 6 dividing the Long by unit once and lowering
    // exp keeps the same scale. The remainder of that division is dropped.
    if (exp > 4) {
        value /= unit
        exp -= 1
    }
    return String.format("%.1f %sB", value / unit.toDouble().pow(exp), pre)
}
