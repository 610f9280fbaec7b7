/*
 * Drives the finance tab of MainActivity through Compose UI actions under Robolectric and checks
 * each result against what FinancialManager reads back from the app context. Every test starts
 * from Engine.reset and a logged-in session, and Engine.settle runs after each test. Each launch
 * runs inside use, so the activity is closed before the next launch. The tests cover the welcome
 * dialog, the monthly target, the working weekdays, today's earnings and the calendar's per-day
 * entries. Decimal amounts are typed with a comma, as the UI expects.
 */
package com.draritro.copilot

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.draritro.copilot.features.financial.FinancialManager
import com.draritro.copilot.support.Engine
import com.draritro.copilot.support.Sessions
import com.draritro.copilot.support.awaitText
import com.draritro.copilot.support.replace
import com.draritro.copilot.support.scrollIn
import com.draritro.copilot.support.tap
import com.draritro.copilot.support.type
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinanceTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Resolved on first use, after setUp has run, and shared by every FinancialManager call in a
     * test.
     */
    private val app by lazy { Sessions.app() }

    @Before
    fun setUp() {
        // The reset runs before the login, so it cannot wipe the session the login creates.
        Engine.reset()
        Sessions.loggedIn()
    }

    @After
    fun tearDown() = Engine.settle()

    @Test
    fun theWelcomeDialogSavesAPresetTargetOnceAndTheTargetCanBeEdited() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Finanças")
            compose.awaitText("Bem-vindo ao Financeiro")
            compose.tap("R$ 4k")
            compose.tap("Vamos lá!")
            // The "R$ 4k" preset must be stored as 4000.0, and confirming the dialog must clear
            // the first-access flag.
            assertEquals(4000.0, FinancialManager.getMonthlyTarget(app), 0.001)
            assertFalse(FinancialManager.isFirstFinancesAccess(app))

            compose.onNodeWithContentDescription("Alterar Meta do Mês").performClick()
            compose.replace("Meta Mensal (R$)", "5200")
            compose.tap("Salvar")
            assertEquals(5200.0, FinancialManager.getMonthlyTarget(app), 0.001)
        }
        // A second launch reads the flag saved by the first, so the welcome dialog must not come
        // back.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Finanças")
            compose.onNode(hasText("Bem-vindo ao Financeiro")).assertDoesNotExist()
        }
    }

    @Test
    fun anEmptyWelcomeTargetSavesNone() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Finanças")
            // Confirming with no preset picked and nothing typed must leave no target stored at
            // all.
            compose.tap("Vamos lá!")
            assertFalse(FinancialManager.hasMonthlyTarget(app))
        }
    }

    @Test
    fun todaysEarningsAndTheWorkingWeekdaysChangeTheProgress() {
        // Marking first access as done before launch keeps the welcome dialog out of the way.
        FinancialManager.setFinancesFirstAccessDone(app)
        FinancialManager.setMonthlyTarget(app, 3000.0)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Finanças")
            val daysBefore = FinancialManager.calculateSummary(app).remainingWorkingDaysCount
            val sundayWorked = DayOfWeek.SUNDAY in FinancialManager.getWorkingDays(app)
            compose.scrollIn("Gestão & Projeção Financeira", "Dias de Trabalho")
            // The first "Dom" node is the Sunday toggle, and tapping it must invert whatever
            // Sunday state was there before.
            compose.onAllNodes(hasText("Dom"))[0].performClick()
            assertEquals(!sundayWorked, DayOfWeek.SUNDAY in FinancialManager.getWorkingDays(app))
            val today = LocalDate.now()
            // The remaining count can only change if a Sunday still lies between today and the
            // month's end, both included. On the 30th of a 30-day month that falls on a Saturday,
            // the range 30..30 holds no Sunday, so the check is skipped.
            if ((today.dayOfMonth..today.lengthOfMonth()).any { today.withDayOfMonth(it).dayOfWeek == DayOfWeek.SUNDAY }) {
                assertTrue(FinancialManager.calculateSummary(app).remainingWorkingDaysCount != daysBefore)
            }

            compose.scrollIn("Dias de Trabalho", "Ganhos Líquidos de Hoje")
            // "150,50" is parsed with a comma decimal into 150.5. That value must show both as
            // today's entry and as the whole month's total so far.
            compose.type("Digite os ganhos líquidos de hoje (R$)", "150,50")
            compose.tap("Salvar")
            assertEquals(150.5, FinancialManager.getEarningForDate(app, LocalDate.now())!!, 0.001)
            assertEquals(150.5, FinancialManager.calculateSummary(app).totalEarnedSoFar, 0.001)
        }
    }

    @Test
    fun monthsAreBrowsedAndADaysEarningsAreRecordedEditedAndDeletedFromTheCalendar() {
        FinancialManager.setFinancesFirstAccessDone(app)
        val first = LocalDate.now().withDayOfMonth(1)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Finanças")
            compose.onNodeWithContentDescription("Previous").performClick()
            // After "Previous", the header must show the previous month's full pt-BR name with its
            // first letter raised, then a space and the year. For March this is "Março" followed
            // by the year.
            val previous = java.time.YearMonth.now().minusMonths(1)
            compose.awaitText(previous.month.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale("pt", "BR"))
                .replaceFirstChar { it.uppercase() } + " " + previous.year)
            // Going forward again returns to the current month, so the day "1" tapped next is the
            // date held in first.
            compose.onNodeWithContentDescription("Next").performClick()

            compose.scrollIn("Gestão & Projeção Financeira", "Calendário Financeiro")
            compose.tap("1")
            compose.type("Ganho líquido do dia (R$)", "80")
            // The match is limited to the dialog because the screen also has a "Salvar" button
            // outside it.
            compose.onNode(hasText("Salvar") and hasAnyAncestor(isDialog())).performClick()
            assertEquals(80.0, FinancialManager.getEarningForDate(app, first)!!, 0.001)

            compose.tap("1")
            // Tapping the same day reopens the dialog with the saved value, which replace
            // overwrites, and "95,5" must be stored as 95.5.
            compose.replace("Ganho líquido do dia (R$)", "95,5")
            compose.onNode(hasText("Salvar") and hasAnyAncestor(isDialog())).performClick()
            assertEquals(95.5, FinancialManager.getEarningForDate(app, first)!!, 0.001)

            compose.tap("1")
            // Deleting removes the entry entirely, so the lookup returns null rather than zero.
            compose.tap("Excluir")
            assertEquals(null, FinancialManager.getEarningForDate(app, first))
        }
    }
}
