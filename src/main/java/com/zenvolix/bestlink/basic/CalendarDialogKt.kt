package com.zenvolix.bestlink.basic
