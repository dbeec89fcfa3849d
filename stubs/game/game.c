/*
 * Stand-in for a game whose memory the app searches and edits.
 * Build: gcc -no-pie -o game game.c   (so its data lies below 4 GiB)
 * Run: ./game [score]   prints "pid <n>", then reads lines on stdin:
 *   p       prints the score ("score <n>")
 *   s <n>   sets the score and prints it
 *   q       quits
 */
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

/* Globals, so they lie in .data; volatile, so each read sees what the engine wrote. */
volatile int score = 1234;
volatile short lives = 3;
volatile float speed = 1.5f;

static void show(void)
{
	printf("score %d\n", score);
	fflush(stdout);
}

int main(int argc, char **argv)
{
	char line[128];

	if (argc > 1)
		score = atoi(argv[1]);
	printf("pid %d\n", (int) getpid());
	fflush(stdout);
	while (fgets(line, sizeof line, stdin) != NULL) {
		if (line[0] == 'p') {
			show();
		} else if (line[0] == 's') {
			score = atoi(line + 1);
			show();
		} else if (line[0] == 'q') {
			break;
		}
	}
	return 0;
}
