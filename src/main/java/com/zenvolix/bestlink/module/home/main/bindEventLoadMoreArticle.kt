/*
 * A suspending scope extension that passes lastId on to the fragment's getMoreArticle.
 */
package com.zenvolix.bestlink.module.home.main

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.loadMoreArticleOnBind(fragment: HomeFragment, lastId: Long){
    fragment.getMoreArticle(lastId)
}
