/*
 * Shows an option exercise section with close, roll-over and exercise actions. It is visible only
 * while the record reports an exercise indicator and the calendar days to last trading day are
 * within a set limit. onViewCreatedGuarded builds the contract data from the fragment arguments
 * and wires the buttons. Each record update stores the record that the close action later uses,
 * then decides visibility and the header text. Each button disables itself when tapped, and
 * onResumeGuarded turns all three back on.
 */
package atws.impact.contractdetails3.sections

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.marketdata.IntFlags
import app.marketdata.MarketDataField
import app.navigation.NavigationHub
import atws.activity.contractdetails.ActivityHost
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ContractDetailsData
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.login.LanguageManager
import atws.shared.util.BaseUIUtil
import atws.shared.util.FaqUtils
import control.Record
import utils.StringUtils
import app.resources2.ResourceStrings
import portfolio.PositionUtils

class ContractDetailsOptionExerciseFragment : BaseContractDetailsFragment<BaseSubscription>(), ActivityHost {
    override fun childNavigation(show: Boolean) = Unit
    private lateinit var cdData: ContractDetailsData
    var sectionHeader: TextView? = null
    var closeItView: View? = null
    var rollItOverView: View? = null
    var exerciseItView: View? = null
    var record: Record? = null
    /**
     * Starts at Int.MAX_VALUE, so until a day count arrives the limit check keeps the section
     * hidden.
     */
    var calDaysToLtd: Int? = Int.MAX_VALUE

    override fun mktDataFlags() = IntFlags(MarketDataField.PRICE, MarketDataField.POSITION, MarketDataField.LAST_TIMESTAMP)

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Re-enables the buttons that were disabled on tap, so each can be used again when the
        // fragment resumes.
        closeItView?.isEnabled = true
        rollItOverView?.isEnabled = true
        exerciseItView?.isEnabled = true
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // Must run before any button tap, since the click handlers read cdData, which is lateinit.
        cdData = ContractDetailsData(requireArguments())
        sectionHeader = view.findViewById(R.id.section_header)

        view.findViewById<View>(R.id.close_it).also { closeIt ->
            closeIt.setOnClickListener {
                closeItView?.isEnabled = false
                // Uses the last record stored by updateUiFromRecord; before any update arrives, a
                // tap only logs an error and the button stays disabled until the next resume.
                record?.let {
                    ContractDetailsActUtils.openOrderActivity(this, it, null, cdData.getDataCache(), 'B', true)
                } ?: logger().err(".onViewCreatedGuarded can't execute close it action. No data to do it")
            }
        }.also { closeItView = it }

        view.findViewById<View>(R.id.roll_it_over).also { rollItOver ->
            rollItOver.setOnClickListener {
                rollItOverView?.isEnabled = false
                logger().let {
                    ContractDetailsActUtils.openOptionChain(this, cdData, true, it)
                }
            }
        }.also { rollItOverView = it }

        view.findViewById<View>(R.id.exercise_it).also { exerciseIt ->
            exerciseIt.setOnClickListener {
                exerciseItView?.isEnabled = false
                activity?.let {
                    NavigationHub.getPortfolioRoute().openPage(it, cdData.getRecord().conidEx())
                }
            }
        }.also { exerciseItView = it }

        view.findViewById<View>(R.id.help_me_decide)?.let { helpDecideView ->
            FaqUtils.setFaqClickListener(helpDecideView, "options_help_me_decide")
        }

        view.findViewById<ImageView>(R.id.image)?.apply {
            // Mirrors the image horizontally in right-to-left layouts.
            rotationY = if (BaseUIUtil.isRtl()) {
                180f
            } else {
                0f
            }
        }
    }

    override fun updateUiFromRecord(r: Record) {
        // Stored before the view check so the close action has the latest record even when no view
        // exists.
        record = r

        val view = rootView() ?: return

        // An empty day count keeps the previous value; an unparsable one logs and returns, leaving
        // visibility and header as they were.
        val calDaysStr = r.calendarDaysToLtd()
        if (StringUtils.isNotEmpty(calDaysStr)) {
            try {
                calDaysToLtd = calDaysStr.toInt()
            } catch (e: NumberFormatException) {
                logger().err(".updateUiFromRecord. Can't parse string '$calDaysStr' to int")
                return
            }
        }

        // The section is shown only with an exercise indicator and at most
        // DAYS_AMOUNT_TO_SHOW_SECTION days left. For example, 7 compares below 8 and shows the
        // section, while 8 or Int.MAX_VALUE hides it.
        r.hasExerciseIndicator().let { inExercisePeriod ->
            // an unknown day count compares as less than any number
            inExercisePeriod && compareValues(calDaysToLtd, DAYS_AMOUNT_TO_SHOW_SECTION + 1) < 0
        }.let { hasEnoughInfoToShow ->
            if ((view.visibility == View.VISIBLE) != hasEnoughInfoToShow) {
                BaseUIUtil.setVisibleOrGone(view, hasEnoughInfoToShow)
            }
        }

        if (view.visibility != View.VISIBLE) {
            return
        }

        exerciseItView?.let { exIt ->
            BaseUIUtil.setVisibleOrGone(exIt, PositionUtils.canExercise(r))
        }

        // A count of 0 or 1 gets the fixed today or tomorrow header. Any other count, for example
        // 5, is wrapped by wrapBidi and formatted into a string chosen by whether the default
        // language is active.
        sectionHeader?.text = when (calDaysToLtd) {
            0 -> ResourceStrings.getString(R.string.OPTION_EXERCISE_CD_SECTION_HEADER_TODAY)
            1 -> ResourceStrings.getString(R.string.OPTION_EXERCISE_CD_SECTION_HEADER_TOMORROW)
            else -> if (LanguageManager.isDefaultLanguage()) {
                ResourceStrings.format(
                    R.string.OPTION_EXERCISE_CD_SECTION_HEADER_IN_DAYS,
                    BaseUIUtil.wrapBidi(calDaysToLtd.toString())
                )
            } else {
                ResourceStrings.format(
                    R.string.OPTION_EXERCISE_CD_SECTION_HEADER_IN_DAYS_NON_ENGLISH,
                    BaseUIUtil.wrapBidi(calDaysToLtd.toString())
                )
            }
        }
    }

    override fun loggerName() = "ContractDetailsOptionExerciseFragment"

    companion object {
        /**
         * Largest day count that still shows the section; the check compares against this plus
         * one.
         */
        private const val DAYS_AMOUNT_TO_SHOW_SECTION = 7
    }
}
