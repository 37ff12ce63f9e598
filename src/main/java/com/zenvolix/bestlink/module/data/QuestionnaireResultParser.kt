/*
 * Ties BodyDataParser to QuestionnaireResult for the newest-result lookup in navigation.
 */
package com.zenvolix.bestlink.module.data

import com.zenvolix.bestlink.entity.QuestionnaireResult
import com.zenvolix.bestlink.network.BodyDataParser

class QuestionnaireResultParser: BodyDataParser<QuestionnaireResult>()
