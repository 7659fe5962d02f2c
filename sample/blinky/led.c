#include "board.h"

void led_toggle(void) { P1OUT ^= LED_PIN; }
