// Stands in for bottomsheet-imagepicker's ButtonType (com.kroegerama.imgpicker): how camera/gallery are offered.
package com.kroegerama.imgpicker

enum class ButtonType { None, Button, Tile }
