/*
 * Draws one feature-grid row in a lazy list. The row at the given index is a list of feature
 * areas, and each area becomes an equal-width bordered tile showing its glyph above its title.
 * Tapping a tile passes its area to the environment's open-feature callback through a
 * WorkspaceTabOpenFeature. Rows with fewer than three areas are padded with weighted spacers.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.fenraro.app.feature.registry.FeatureArea

class FeatureGridRow(
    private val items: List<List<FeatureArea>>,
    private val env: SidebarEnv,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // Throws IndexOutOfBoundsException if index falls outside items.
            val list : List<FeatureArea> = items[index]
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth()
                    .padding(
                        horizontal = 16.dp,
                        vertical = 6.dp,
                    ),
            ) {
                for (value in list) {
                    // Weight 1 shares the row width, less the 12 dp gaps, evenly among tiles and
                    // spacers. Clip comes before clickable, so the press ripple stays inside the
                    // rounded corners that the border outlines.
                    Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier
                            .weight(1.0F)
                            .height(84.dp)
                            .clip(
                                RoundedCornerShape(
                                    size = 12.dp,
                                )
                            )
                            .border(
                                width = 1.dp,
                                color = MaterialTheme.colorScheme.outline,
                                shape = RoundedCornerShape(
                                    size = 12.dp,
                                )
                            )
                            .clickable(
                                onClick = remember(env, value) {
                                    // Remembering keyed on env and value keeps the same click
                                    // handler across recompositions. A new handler is built only
                                    // when either key changes.
                                    WorkspaceTabOpenFeature(env, value)
                                },
                            ),
                    ) {
                        Text(
                            text = value.glyph,
                            style = MaterialTheme.typography.titleLarge,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Text(
                            text = value.title,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }

                // Fill short rows so every cell keeps a third of the width
                for (filler in 0 until (3 - list.size)) {
                    // With two areas this runs once, so the two tiles and the spacer each take a
                    // third. With three or more areas the range is empty, and no spacer is added.
                    Spacer(Modifier.weight(1.0F))
                }

            }
    }
}
