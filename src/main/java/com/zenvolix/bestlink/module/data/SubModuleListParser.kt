/*
 * Ties BodyArrayParser to SubModule for the request in getSubModule.
 */
package com.zenvolix.bestlink.module.data

import com.zenvolix.bestlink.entity.SubModule
import com.zenvolix.bestlink.network.BodyArrayParser

class SubModuleListParser: BodyArrayParser<SubModule>()
