/*
 * Shows a help bottom sheet for AI photo editing that pairs example images of good input with
 * examples of bad input, plus a dismiss button. AiPhotoHelpBottomSheet owns the show and hide
 * animation: the caller's visible flag drives two local flags, one that keeps the sheet composed
 * and one that drives a fading scrim and a slide-up offset. The sheet body, AiPhotoHelpContent,
 * stacks two titled image rows built by ExampleImageList from exampleResIds, with a description
 * and a button between and below them. Sizes go through dpRes, which prefers named dimen
 * resources, and font sizes are turned from those dp values into sp by dpToSp.
 */
package com.cydelor.edit.aiphoto

import android.app.Activity

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import com.cydelor.edit.EditDimens
import com.cydelor.edit.EditResIds
import com.cydelor.edit.EditStrings
import com.cydelor.edit.adapter.ExampleType

import kotlinx.coroutines.delay

import kotlin.math.roundToInt

/**
 * The sheet stays composed while visible is true and, after it turns false, until the scrim
 * fade-out ends. Tapping the scrim or the button only calls onDismiss, so the caller must set
 * visible to false to close the sheet.
 */
@Composable
fun AiPhotoHelpBottomSheet(
    visible: Boolean,
    exampleType: ExampleType,
    description: String,
    onDismiss: () -> Unit
) {
    // contentShown is the animation target and sheetVisible gates composition; they are kept apart
    // so the sheet can stay on screen while it animates out.
    var contentShown by remember { mutableStateOf(false) }
    var sheetVisible by remember { mutableStateOf(false) }

    LaunchedEffect(visible) {
        if (!visible) {
            contentShown = false
            return@LaunchedEffect
        }
        // Resetting contentShown and waiting about one frame (16 ms) lets the sheet first compose
        // fully pushed down with a clear scrim, so flipping contentShown afterwards plays a
        // visible slide-in instead of the sheet appearing already in place.
        contentShown = false
        sheetVisible = true
        delay(16)
        contentShown = true
    }

    // Scrim alpha runs between 0 and 0.6 over 300 ms, and only the end of this animation decides
    // when the sheet leaves composition.
    val backgroundAlpha by animateFloatAsState(
        targetValue = if (contentShown) 0.6f else 0f,
        animationSpec = tween(durationMillis = 300),
        label = "backgroundAlpha",
        finishedListener = {
            if (!contentShown && !visible) {
                // Both conditions are checked so that a reopen during the fade-out leaves the
                // sheet composed instead of removing it.
                sheetVisible = false
            }
        }
    )

    // offsetY is a fraction of the slide distance, where 1 is fully pushed down and 0 is the
    // resting place; it shares the 300 ms tween with the scrim, so both finish together.
    val offsetY by animateFloatAsState(
        targetValue = if (contentShown) 0f else 1f,
        animationSpec = tween(durationMillis = 300),
        label = "offsetY"
    )

    if (sheetVisible) {
        val bgInteractionSource = remember { MutableInteractionSource() }
        // The full-screen scrim dismisses on any tap outside the content, shows no ripple, and
        // anchors the content to the bottom edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = backgroundAlpha))
                .clickable(
                    interactionSource = bgInteractionSource,
                    indication = null,
                    onClick = onDismiss
                ),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Content with slide-up animation
            val offsetPx = 2000
            // The content takes clicks with an empty handler and no ripple, so taps inside the
            // sheet do not fall through to the scrim's dismiss click.
            val contentInteractionSource = remember { MutableInteractionSource() }
            // The offset is a fixed 2000 px times offsetY, whatever the sheet's height, so at
            // offsetY 0.5 the column sits 1000 px below its resting place; the lambda form of
            // offset reads the animated value at placement.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset { IntOffset(0, (offsetY * offsetPx).roundToInt()) }
                    .clickable(
                        interactionSource = contentInteractionSource,
                        indication = null,
                        onClick = {}
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Main dialog content
                AiPhotoHelpContent(
                    type = exampleType,
                    description = description,
                    onDismiss = onDismiss
                )
            }
        }
    }
}

@Composable
private fun AiPhotoHelpContent(
    type: ExampleType,
    description: String,
    onDismiss: () -> Unit
) {
    // The context is captured during composition because the drawBehind block below runs at draw
    // time, where LocalContext cannot be read.
    val context = LocalContext.current
    // Dark panel with rounded top corners; the space at its bottom is the navigation bar inset
    // plus 58 dp, both inside the dark background.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .background(
                color = Color(0xFF1A1A1A),
                shape = RoundedCornerShape(topStart = dpRes(16), topEnd = dpRes(16))
            )
            .navigationBarsPadding()
            .padding(bottom = dpRes(58)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Title
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = dpRes(16), top = dpRes(27)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = EditResIds.iconCorrectTitle),
                contentDescription = null,
                modifier = Modifier.size(dpRes(17))
            )
            Text(
                text = stringResource(id = EditStrings.correctExampleTitle),
                modifier = Modifier
                    .padding(start = dpRes(4)),
                color = Color(0xFF00CC69),
                fontSize = dpRes(16).dpToSp(),
                fontWeight = FontWeight.Bold
            )
        }

        // Correct examples, one image for each type according to exampleResIds.
        ExampleImageList(
            type = type,
            isWrongExample = false,
            modifier = Modifier.padding(top = dpRes(12))
        )

        // Correct example description
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dpRes(16), vertical = dpRes(12)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Image(
                painter = painterResource(id = EditResIds.iconDescription),
                contentDescription = null,
                modifier = Modifier.size(dpRes(16))
            )
            // weight(1f) gives the description the width the row has left after the icon, and the
            // text is cut at three lines.
            Text(
                text = description,
                modifier = Modifier
                    .padding(start = dpRes(1))
                    .weight(1f),
                color = Color(0x9AFFFFFF),
                fontSize = dpRes(12).dpToSp(),
                maxLines = 3
            )
        }

        // Wrong example text
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = dpRes(16), top = dpRes(16)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = EditResIds.iconWrongTitle),
                contentDescription = null,
                modifier = Modifier.size(dpRes(17))
            )
            Text(
                text = stringResource(id = EditStrings.wrongExampleTitle),
                modifier = Modifier
                    .padding(start = dpRes(4)),
                color = Color(0xFFFF3369),
                fontSize = dpRes(16).dpToSp(),
                fontWeight = FontWeight.Bold
            )
        }

        // Wrong examples, three or four images depending on the type, scrolled horizontally.
        ExampleImageList(
            type = type,
            isWrongExample = true,
            modifier = Modifier.padding(top = dpRes(12))
        )

        // Bottom button
        val interactionSource = remember { MutableInteractionSource() }
        // isPressed is true while the button is held; that changes buttonBgRes, and the modifier
        // below is rebuilt with the other drawable.
        val isPressed by interactionSource.collectIsPressedAsState()
        val buttonBgRes = if (isPressed) EditResIds.bgButtonPressed else EditResIds.bgButtonNormal
        val buttonBg = Modifier
            .fillMaxWidth()
            .padding(horizontal = dpRes(16))
            .padding(top = dpRes(64))
            .height(dpRes(54))
            .drawBehind {
                // The drawable is fetched on every draw pass and stretched to the button's size;
                // if getDrawable returns null, no background is drawn but the text still shows.
                val drawable = ContextCompat.getDrawable(context, buttonBgRes)
                drawable?.apply {
                    setBounds(0, 0, size.width.toInt(), size.height.toInt())
                    draw(this@drawBehind.drawContext.canvas.nativeCanvas)
                }
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onDismiss
            )
        Box(
            modifier = buttonBg,
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(id = EditStrings.helpButtonText),
                color = Color.White,
                fontSize = dpRes(15).dpToSp(),
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun ExampleImageList(
    type: ExampleType,
    isWrongExample: Boolean,
    modifier: Modifier = Modifier
) {
    // Keyed on both arguments, so the id list is rebuilt only when the type or the row kind
    // changes.
    val exampleIds = remember(type, isWrongExample) { exampleResIds(type, isWrongExample) }
    val imageSize = dimensionResource(id = EditDimens.exampleImageSize)
    // The row is as tall as the example image size, and each image is cropped into a square of
    // that size with 8 dp corners, spaced 12 dp apart, with 16 dp padding at each end.
    LazyRow(
        modifier = modifier
            .height(imageSize),
        contentPadding = PaddingValues(horizontal = dpRes(16)),
        horizontalArrangement = Arrangement.spacedBy(dpRes(12))
    ) {
        items(exampleIds) { resId ->
            Image(
                painter = painterResource(id = resId),
                modifier = Modifier
                    .size(
                        width = imageSize,
                        height = imageSize
                    )
                    .clip(RoundedCornerShape(dpRes(8))),
                contentDescription = null,
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Maps the type and row kind to drawable ids: for wrong examples SOLO gives three images and DUO
 * and SINGLE give four each, while for correct examples every type gives exactly one. Both when
 * blocks are expressions, so they must cover every ExampleType value to compile.
 */
private fun exampleResIds(
    exampleType: ExampleType, isWrongExample: Boolean
): List<Int> {
    return if (isWrongExample) when (exampleType) {
        ExampleType.SOLO -> {
            listOf(
                EditResIds.exampleSoloWrong1, EditResIds.exampleSoloWrong2, EditResIds.exampleSoloWrong3
            )
        }

        ExampleType.DUO -> {
            listOf(
                EditResIds.exampleDuoWrong1, EditResIds.exampleDuoWrong2,
                EditResIds.exampleDuoWrong3, EditResIds.exampleDuoWrong4
            )
        }

        ExampleType.SINGLE -> {
            listOf(
                EditResIds.exampleSingleWrong1, EditResIds.exampleSingleWrong2,
                EditResIds.exampleSingleWrong3, EditResIds.exampleSingleWrong4
            )
        }
    } else when (exampleType) {
        ExampleType.SOLO -> listOf(
            EditResIds.exampleSoloCorrect
        )

        ExampleType.DUO -> listOf(
            EditResIds.exampleDuoCorrect
        )

        ExampleType.SINGLE -> listOf(
            EditResIds.exampleSingleCorrect
        )
    }
}

/**
 * Resolves the "dp_<value>" dimen resource, falling back to [value] dp when it does not exist.
 */
@Composable
fun dpRes(value: Int): Dp {
    val context = LocalContext.current
    // Because the lookup is by name, dpRes(16) reads a dp_16 dimen when the app defines one, so
    // resource qualifiers can change the size, and otherwise returns 16.dp; the name lookup runs
    // on every call.
    val name = "dp_$value"
    val id = context.resources.getIdentifier(name, "dimen", context.packageName)
    return if (id != 0) dimensionResource(id = id) else value.dp
}

/**
 * Converts through the current density, whose toSp divides by the user's font scale, so the text
 * keeps the pixel height of the dp value. For example, 16 dp at font scale 1.3 becomes about 12.3
 * sp, which renders like 16 dp whatever the font size setting.
 */
@Composable
fun Dp.dpToSp(): TextUnit {
    val density = LocalDensity.current
    return with(density) { this@dpToSp.toSp() }
}

/**
 * Create a manager for showing bottom sheet help dialog.
 */
fun Activity.createHelpDialogManager(): AiPhotoHelpDialogManager {
    // The receiving activity is passed straight to the manager's constructor.
    return AiPhotoHelpDialogManager(this)
}
