/*
 * Parses an Any-typed body using only behaviour inherited from BodyParser.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import com.zenvolix.bestlink.network.BodyParser

class SyncDeviceToCloudParser : BodyParser<Any>() {

}
