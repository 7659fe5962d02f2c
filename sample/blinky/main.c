#include <stdio.h>
#include "board.h"

extern void foo(void);

void fill(char (*buf)[8]);

int main(void)
{
    char buf[10];
    board_init();
    fill(&buf);
    foo();
    __delay_cycles(1000);
    return 0;
}
