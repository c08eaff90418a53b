// Polls the workflow state and follows its redirectUrl once the wallet has answered.
const workflowStateUrl = document.currentScript.dataset.url;
setInterval(async () => {
  const answer = await (await fetch(workflowStateUrl)).json();
  if (answer.redirectUrl) {
    location.href = answer.redirectUrl;
  }
}, 2000);
