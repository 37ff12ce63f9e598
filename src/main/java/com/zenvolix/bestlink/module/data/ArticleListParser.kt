/*
 * Ties BodyArrayParser to Article for the request in getModuleArticle.
 */
package com.zenvolix.bestlink.module.data

import com.zenvolix.bestlink.entity.Article
import com.zenvolix.bestlink.network.BodyArrayParser

class ArticleListParser: BodyArrayParser<Article>()
