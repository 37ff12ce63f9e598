/*
 * Binds BodyArrayParser to Article elements and adds no members of its own.
 */
package com.zenvolix.bestlink.module.home.main

import com.zenvolix.bestlink.entity.Article
import com.zenvolix.bestlink.network.BodyArrayParser

class GetArticleListParser : BodyArrayParser<Article>()
