package com.zenvolix.bestlink.constants

object Constants {

    object Project {
        /** Minutes per slot of the day charts (sent as "timeScale"). */
        const val DATA_TIME_INTERVAL = 5
    }

    object Questionnaire {
        /** The risk evaluations (2 blood lipids, 3 blood sugar, 4 weight, 5 blood pressure) keep a result to show. */
        fun isThisQuestionnaireHasResult(pid: Long): Boolean = pid in 2L..5L
    }
}
