package com.zenvolix.bestlink.module.connect.gSeries
