#define LED_PIN BIT0
void board_init(void);
