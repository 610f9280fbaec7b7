/*
 * Renders a footer card for a paginated history list. It reports how many items are shown out of
 * those matching the filter, and offers two buttons that move the shared page counter. The card
 * never recomputes the lists itself; it only writes currentPage, which the caller owns, so the
 * displayed counts change only when a new instance is built with new lists.
 */
package com.draritro.copilot.features.history

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkBackground
import com.draritro.copilot.core.theme.DarkSurface
import com.draritro.copilot.core.theme.TextSecondary

/**
 * currentPage is the only mutable input, and any composable reading the same state sees the writes
 * made here.
 */
internal class HistoryItemCard(
    private val paginatedList: List<OrderHistoryItem>,
    private val filteredList: List<OrderHistoryItem>,
    private val currentPage: MutableIntState,
    private val pageSize: Int
) {
    /**
     * Declared on LazyItemScope, so it can only be called inside a lazy list item block; the
     * receiver is not otherwise used in the body.
     */
    @Composable
    fun LazyItemScope.Content() {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, CyanAccent.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
            colors = CardDefaults.cardColors(containerColor = DarkSurface)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Both counts are plain list sizes taken at construction, e.g. 10 shown of 37
                // matching.
                Text(
                    text = "Exibindo ${paginatedList.size} de ${filteredList.size} chamados",
                    color = TextSecondary,
                    fontSize = 12.sp
                )
                
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Adds one page per tap; the counter is not capped here, so values past the
                    // last page are left for the caller to handle.
                    OutlinedButton(
                        onClick = { currentPage.intValue += 1 },
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = CyanAccent),
                        border = BorderStroke(1.dp, CyanAccent)
                    ) {
                        Text("Carregar +10", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    
                    // Jumps to a page high enough to cover every filtered item: 25 items with
                    // pageSize 10 gives 25/10+1 = 3, and 20 items also gives 3, one page past the
                    // exact fit. pageSize must be non-zero or the integer division throws
                    // ArithmeticException.
                    Button(
                        onClick = { currentPage.intValue = (filteredList.size / pageSize) + 1 },
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = DarkBackground)
                    ) {
                        Text("Carregar Todos", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // Sits outside the Card, adding 16dp of space below it within the same list item.
        Spacer(modifier = Modifier.height(16.dp))
    }
}
