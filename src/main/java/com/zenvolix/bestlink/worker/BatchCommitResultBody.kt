/*
 * Declares a BodyParser typed to Any, adding no members of its own.
 */
package com.zenvolix.bestlink.worker

import com.zenvolix.bestlink.network.BodyParser

class BatchCommitResultBody : BodyParser<Any>()
