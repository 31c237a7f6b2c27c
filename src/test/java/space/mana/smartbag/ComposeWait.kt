package space.mana.smartbag

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText

fun ComposeTestRule.onAllNodesWithTextCount(text: String): Int =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
