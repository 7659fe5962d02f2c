int main(void)
{
    return start;
}
