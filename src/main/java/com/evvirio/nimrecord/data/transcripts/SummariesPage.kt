package com.evvirio.nimrecord.data.transcripts

import androidx.work.WorkInfo
import com.evvirio.nimrecord.summary.SummaryScheduler

/**
 * Sorts summarisation work into what the summaries page shows: names still being worked on,
 * names whose work failed, and names that are ready with a summary.
 *
 * The grouping is a pure function of its inputs. [Job]s are read out of WorkManager via
 * [jobsOf]; everyone else hands plain data in.
 */
object SummariesPage {

    /** One unit of work relevant to this page. */
    data class Job(
        val displayName: String,
        val state: WorkInfo.State,
        val percent: Int = 0,
    )

    /** A row of the **working** group, with its progress. */
    data class Working(val displayName: String, val percent: Int)

    /** The three groups of one (re)summarisation pass. */
    data class Groups(
        val working: List<Working>,
        val failed: List<String>,
        val ready: List<String>,
    ) {
        val isEmpty: Boolean get() = working.isEmpty() && failed.isEmpty() && ready.isEmpty()

        /** Only the **ready** group can be selected. */
        fun selectableNames(): Set<String> = ready.toSet()

        /** Keeps only the ready names found in [names]; the other groups are dropped. */
        fun matching(names: Set<String>): Groups = Groups(
            working = emptyList(),
            failed = emptyList(),
            ready = ready.filter { it in names },
        )
    }

    /**
     * Group one pass's outcome. Jobs are grouped by display name: a name whose relevant job is
     * still running is **working**, a name whose job failed and that has no stored summary is
     * **failed**, and every name in [summarised] is **ready**.
     */
    fun group(summarised: List<String>, jobs: List<Job>): Groups {
        val stored = summarised.toSet()
        val working = mutableListOf<Working>()
        val failed = mutableListOf<String>()
        // groupBy keeps the order in which names first appear in the jobs, so working and failed
        // follow it. Each name's runs also stay in order, which interesting relies on.
        jobs.groupBy { it.displayName }.forEach { (name, group) ->
            val job = interesting(group) ?: return@forEach
            when {
                // Unfinished covers enqueued, running and blocked. A name that already has a
                // stored summary can still land here, and then shows in both working and ready.
                !job.state.isFinished -> working.add(Working(name, job.percent))
                // A failed run stops showing once that name has a stored summary.
                job.state == WorkInfo.State.FAILED && name !in stored -> failed.add(name)
                else -> Unit // other finished jobs add nothing here
            }
        }
        // Ready is summarised as given, with its order and any duplicates kept and names without a
        // job included.
        return Groups(working, failed, summarised)
    }

    /** The one job a name shows: the first unfinished one, else the last one. */
    private fun interesting(runs: List<Job>): Job? =
        runs.firstOrNull { !it.state.isFinished } ?: runs.lastOrNull()

    /**
     * The [Job]s carried by [infos]. Display names are read straight off [WorkInfo.getTags], so
     * this is a pure WorkManager query.
     */
    fun jobsOf(infos: List<WorkInfo>): List<Job> {
        val jobs = ArrayList<Job>()
        for (info in infos) {
            // Work without a summary display-name tag is not a summarisation and drops out here.
            val name = info.tags.firstNotNullOfOrNull { tag -> SummaryScheduler.displayNameOfTag(tag) }
                ?: continue
            // Missing progress reads as 0 percent.
            jobs += Job(name, info.state, SummaryScheduler.percentOf(info.progress) ?: 0)
        }
        return jobs
    }
}
