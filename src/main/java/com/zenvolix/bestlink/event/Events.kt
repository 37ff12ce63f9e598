package com.zenvolix.bestlink.event

// EventBus events; each carries no data.

/** The A-series watch asked the phone to take a photo. */
class DeviceTakePhotoEvent

/** A device-setup dialog finished, the moment to offer the free membership. */
class FreeMemberGiveEvent

/** The data page's module list should be loaded again. */
class RefreshDataModule

/** The home page's module list should be loaded again. */
class RefreshHomeModule

/** The membership status may have changed. */
class RefreshMembershipStatus

/** The watch ended its sport mode. */
class SportModeStopEvent
