/*
 * Ties BodyArrayParser to Evaluation for the request in getEvaluationList.
 */
package com.zenvolix.bestlink.module.data

import com.zenvolix.bestlink.entity.Evaluation
import com.zenvolix.bestlink.network.BodyArrayParser

class EvaluationListParser: BodyArrayParser<Evaluation>()
