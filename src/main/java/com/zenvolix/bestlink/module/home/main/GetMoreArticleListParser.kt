/*
 * Binds BodyArrayParser to Article elements; loadMoreArticles uses it for each page request.
 */
package com.zenvolix.bestlink.module.home.main

import com.zenvolix.bestlink.entity.Article
import com.zenvolix.bestlink.network.BodyArrayParser

class GetMoreArticleListParser : BodyArrayParser<Article>()
