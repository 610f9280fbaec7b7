package com.draritro.copilot.support

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement

/** Small steps that the screen tests take the way a courier does. */
fun ComposeTestRule.field(label: String): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasText(label))

fun ComposeTestRule.type(label: String, text: String) = field(label).performTextInput(text)

fun ComposeTestRule.replace(label: String, text: String) = field(label).performTextReplacement(text)

fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performClick()

/** Presses a button by its click action: a dialog taller than the small test screen hides its foot. */
fun ComposeTestRule.press(text: String) =
    onNodeWithText(text).performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)

/**
 * Flips the [index]th switch that stands beside a text [label] (the rows of a card without
 * semantics of their own put all its texts and switches side by side), by its click action.
 */
fun ComposeTestRule.flipSwitch(label: String, index: Int = 0) =
    onAllNodes(androidx.compose.ui.test.isToggleable() and androidx.compose.ui.test.hasAnySibling(hasText(label)))[index]
        .performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)

fun ComposeTestRule.scrollTap(text: String) = onNodeWithText(text).performScrollTo().performClick()

/**
 * Waits until [condition] holds, letting the main looper run: the screens' backend calls and their
 * answers run there, as the answers do on a phone.
 */
fun ComposeTestRule.awaitThat(timeoutMs: Long = 15_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { waitForIdle(); condition() }

/** Waits (driving the main looper) until a node with this text exists. */
fun ComposeTestRule.awaitText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** The lazy list that shows [landmark] now, matched by its node id so that scrolling keeps it. */
private fun ComposeTestRule.listShowing(landmark: String): SemanticsNodeInteraction {
    val vertical = androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange)
    val id = onNode(androidx.compose.ui.test.hasScrollToNodeAction() and vertical and androidx.compose.ui.test.hasAnyDescendant(hasText(landmark)))
        .fetchSemanticsNode().id
    return onNode(androidx.compose.ui.test.SemanticsMatcher("list #$id") { it.id == id })
}

/** Scrolls the lazy list that shows [landmark] until [target] is composed, then taps it. */
fun ComposeTestRule.scrollTapIn(landmark: String, target: androidx.compose.ui.test.SemanticsMatcher) {
    listShowing(landmark).performScrollToNode(target)
    onNode(target).performClick()
}

/** Scrolls the lazy list that shows [landmark] until [target] is composed. */
fun ComposeTestRule.scrollIn(landmark: String, target: String) = listShowing(landmark).performScrollToNode(hasText(target))

/** The activities this screen asked the system to start since the last call. */
fun androidx.test.core.app.ActivityScenario<com.draritro.copilot.MainActivity>.startedActivities(): List<android.content.Intent> {
    val started = mutableListOf<android.content.Intent>()
    onActivity { while (true) started += org.robolectric.Shadows.shadowOf(it).nextStartedActivity ?: break }
    return started
}
